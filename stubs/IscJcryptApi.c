/*
 * Stand-in for IscJcryptApi, the device's native library that isc.crypt.IscJcrypt calls through
 * JNI. It holds only the natives that the class calls. The real library drives a USB key or an
 * auth server; here each token is a folder under $ISC_DEVICE_DIR, made by the Makefile (pin,
 * sign.key/sign.crt, enc.key/enc.crt, beside the stand-in CA's ca.crt), and the cryptography is
 * OpenSSL's. SSF33 is a cipher that only the real device has: the stand-in uses SM4-CBC in its
 * place, so its envelopes name SM4.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/pkcs7.h>
#include <openssl/provider.h>
#include <openssl/rand.h>
#include <openssl/x509.h>

#define F(name) JNICALL Java_isc_crypt_IscJcrypt_##name
#define DEV Dev *d = dev(h); if (!d) return NOT_OPEN
#define LOGIN DEV; if (!d->login) return NOT_LOGGED_IN
typedef unsigned char u8;

enum { OK, NOT_OPEN, NO_DEVICE, BAD_PIN, NOT_LOGGED_IN, BAD_ALG, SMALL_BUFFER, BAD_CERT, BAD_SIGN,
       BAD_LENGTH, BAD_FORMAT, BAD_PARAM };
static const char *msgs[] = { "成功", "设备未打开", "设备不存在", "用户口令错误", "用户未登录",
	"不支持的算法", "缓冲区太小", "证书错误", "签名验证失败", "数据长度错误", "数据格式错误", "函数参数错误" };
enum { ALG_SHA1 = 1, ALG_SHA1_RSA, ALG_RC4, ALG_SSF33, ALG_SHA256 };
static const char *algs[] = { "SHA1", "SHA1withRSA", "RC4", "SSF33", "SHA256" };
#define IS_HASH(alg) ((alg) == ALG_SHA1 || (alg) == ALG_SHA1_RSA)

/* An open token: its folder, whether its PIN was given, and the handshake's state. */
typedef struct { int open, login; char dir[1024]; u8 rc[16], rs[16], k[16]; X509 *peer; } Dev;
static Dev devs[64];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	OSSL_PROVIDER_load(NULL, "legacy"); /* RC4 */
	OSSL_PROVIDER_load(NULL, "default");
	return JNI_VERSION_1_8;
}

static Dev *dev(jint h) { return h > 0 && h <= 64 && devs[h - 1].open ? &devs[h - 1] : NULL; }
static const char *root(void) { return getenv("ISC_DEVICE_DIR") ? getenv("ISC_DEVICE_DIR") : ""; }

static FILE *open_at(const char *dir, const char *name)
{
	char path[1100];
	snprintf(path, sizeof path, "%s/%s", dir, name);
	return fopen(path, "r");
}

/* The token's certificate or private key: type 1 the exchange pair, 2 the signature pair. */
static void *pem(Dev *d, int type, int is_key)
{
	const char *names[] = { "enc.crt", "sign.crt", "enc.key", "sign.key" };
	FILE *f = type == 1 || type == 2 ? open_at(d->dir, names[type - 1 + 2 * is_key]) : NULL;
	void *x = !f ? NULL : is_key ? (void *)PEM_read_PrivateKey(f, NULL, NULL, NULL)
	                              : (void *)PEM_read_X509(f, NULL, NULL, NULL);
	if (f) fclose(f);
	return x;
}

/* The DER of the token's certificate of that type: its length, or -1. */
static int cert_der(Dev *d, int type, u8 **der)
{
	X509 *x = pem(d, type, 0);
	int n = x ? i2d_X509(x, der) : -1;
	X509_free(x);
	return n;
}

/* Copies the first *n bytes of a Java array, *n cut to the array's length. */
static u8 *in(JNIEnv *e, jbyteArray a, jint *n)
{
	jint len = a ? (*e)->GetArrayLength(e, a) : 0;
	if (*n > len) *n = len;
	if (*n < 0) *n = 0;
	u8 *p = malloc(*n + 1);
	if (*n) (*e)->GetByteArrayRegion(e, a, 0, *n, (jbyte *)p);
	return p;
}

/* Writes n bytes into a Java array whose capacity len[0] holds, and the length into len[0]. */
static int out(JNIEnv *e, jbyteArray a, jintArray len, const void *p, jint n)
{
	jint cap;
	(*e)->GetIntArrayRegion(e, len, 0, 1, &cap);
	if (n > cap || n > (*e)->GetArrayLength(e, a)) return SMALL_BUFFER;
	(*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)p);
	(*e)->SetIntArrayRegion(e, len, 0, 1, &n);
	return OK;
}

static char *cstr(JNIEnv *e, jstring s)
{
	if (!s) return strdup("");
	const char *c = (*e)->GetStringUTFChars(e, s, NULL);
	char *r = strdup(c);
	(*e)->ReleaseStringUTFChars(e, s, c);
	return r;
}

static void tohex(const u8 *p, int n, char *o)
{
	for (int i = 0; i < n; i++) sprintf(o + 2 * i, "%02X", p[i]);
	o[2 * n] = 0;
}

static int unhex(const char *s, int n, u8 *o, int max)
{
	int i = 0;
	for (char b[3] = ""; i < max && 2 * i + 1 < n && isxdigit((u8)s[2 * i]) && isxdigit((u8)s[2 * i + 1]); i++)
		o[i] = strtol(memcpy(b, s + 2 * i, 2), NULL, 16);
	return i;
}

/* 0x10 for hex of even length, 0x40 for other base64 text (line breaks allowed), else 0. */
static int strtype(const char *s, int n)
{
	int hex = n > 0 && n % 2 == 0, b64 = n > 0;
	for (int i = 0; i < n; i++) {
		hex &= isxdigit((u8)s[i]) != 0;
		b64 &= isalnum((u8)s[i]) || (s[i] && strchr("+/=\r\n", s[i]));
	}
	return hex ? 0x10 : b64 ? 0x40 : 0;
}

/* Decodes hex (0x10) or base64 (0x40, 0x41) text into o, which holds n bytes: the count, -1 for
 * bad text, -2 for another flag. */
static int decode(const char *s, int n, int flag, u8 *o)
{
	if (flag == 0x10) return n % 2 || unhex(s, n, o, n) != n / 2 ? -1 : n / 2;
	if (flag != 0x40 && flag != 0x41) return -2;
	char *t = malloc(n + 1);
	int m = 0, pad = 0;
	for (int i = 0; i < n; i++)
		if (s[i] != '\r' && s[i] != '\n') t[m++] = s[i];
	while (pad < m && pad < 2 && t[m - 1 - pad] == '=') pad++;
	int r = EVP_DecodeBlock(o, (u8 *)t, m);
	free(t);
	return r < 0 ? -1 : r - pad;
}

/* A certificate given as DER or, when text is set, as PEM, base64 or hex text. */
static X509 *certof(const u8 *c, int n, int text)
{
	if (!text) return d2i_X509(NULL, &c, n);
	BIO *b = BIO_new_mem_buf(c, n);
	X509 *x = PEM_read_bio_X509(b, NULL, NULL, NULL);
	BIO_free(b);
	if (x) return x;
	char *s = strndup((const char *)c, n);
	u8 *der = malloc(n + 1);
	const u8 *q = der;
	int m = decode(s, strlen(s), strtype(s, strlen(s)), der);
	x = m > 0 ? d2i_X509(NULL, &q, m) : NULL;
	free(s);
	free(der);
	return x;
}

/* The SHA-1 of the data, or the data itself when hashed says it is that hash already. */
static int sha1(const u8 *p, int n, int hashed, u8 *md)
{
	if (hashed && n != 20) return BAD_LENGTH;
	if (hashed) memcpy(md, p, 20);
	else EVP_Digest(p, n, md, NULL, EVP_sha1(), NULL);
	return OK;
}

/* An RSA PKCS#1 v1.5 signature with SHA-1 over the data, or over its SHA-1 hash when hashed. */
static int rsa_sign(EVP_PKEY *k, const u8 *p, int n, int hashed, u8 *sig, size_t *len)
{
	u8 md[20];
	if (sha1(p, n, hashed, md)) return BAD_LENGTH;
	EVP_PKEY_CTX *c = k ? EVP_PKEY_CTX_new(k, NULL) : NULL;
	int ok = c && EVP_PKEY_sign_init(c) > 0 && EVP_PKEY_CTX_set_signature_md(c, EVP_sha1()) > 0
		&& EVP_PKEY_sign(c, sig, len, md, 20) > 0;
	EVP_PKEY_CTX_free(c);
	return ok ? OK : BAD_PARAM;
}

static int rsa_verify(X509 *x, const u8 *p, int n, const u8 *sig, int len)
{
	EVP_MD_CTX *c = EVP_MD_CTX_new();
	int ok = EVP_DigestVerifyInit(c, NULL, EVP_sha1(), NULL, X509_get0_pubkey(x)) > 0
		&& EVP_DigestVerify(c, sig, len, p, n) == 1;
	EVP_MD_CTX_free(c);
	return ok ? OK : BAD_SIGN;
}

/* A PKCS#7 SignedData by the token's signature key, its certificate included. Option 0x01 puts
 * the data inside, else it is detached; 0x10 says the data is its SHA-1 hash already. */
static int sign7(Dev *d, const u8 *p, int n, int opt, u8 **der, int *len)
{
	u8 md[20];
	if (sha1(p, n, opt & 0x10, md)) return BAD_LENGTH;
	X509 *x = pem(d, 2, 0);
	EVP_PKEY *k = pem(d, 2, 1);
	PKCS7 *p7 = PKCS7_sign(NULL, NULL, NULL, NULL, PKCS7_PARTIAL);
	PKCS7_SIGNER_INFO *si = x && k ? PKCS7_sign_add_signer(p7, x, k, EVP_sha1(), PKCS7_PARTIAL | PKCS7_NOSMIMECAP) : NULL;
	ASN1_OCTET_STRING *digest = ASN1_OCTET_STRING_new();
	ASN1_OCTET_STRING_set(digest, md, 20);
	int ok = si && PKCS7_add_signed_attribute(si, NID_pkcs9_messageDigest, V_ASN1_OCTET_STRING, digest)
		&& PKCS7_SIGNER_INFO_sign(si) > 0;
	if (ok && (opt & 1)) ASN1_OCTET_STRING_set(p7->d.sign->contents->d.data, p, n);
	else PKCS7_set_detached(p7, 1);
	*len = ok ? i2d_PKCS7(p7, der) : -1;
	PKCS7_free(p7);
	X509_free(x);
	EVP_PKEY_free(k);
	return *len < 0 ? BAD_CERT : OK;
}

/* Checks a SignedData over the data given or, with none, over what it carries, by the
 * certificate given or, with none, the one inside. No chain check. */
static int verify7(PKCS7 *p7, const u8 *p, int n, const u8 *c, int clen)
{
	if (!p7 || !PKCS7_type_is_signed(p7)) return BAD_FORMAT;
	ASN1_OCTET_STRING *own = PKCS7_get_detached(p7) ? NULL : p7->d.sign->contents->d.data;
	if (own && n && (own->length != n || memcmp(own->data, p, n))) return BAD_SIGN;
	X509 *x = clen ? d2i_X509(NULL, &c, clen) : NULL;
	if (clen && !x) return BAD_CERT;
	STACK_OF(X509) *certs = sk_X509_new_null();
	if (x) sk_X509_push(certs, x);
	BIO *b = own || !n ? NULL : BIO_new_mem_buf(p, n);
	int ok = PKCS7_verify(p7, certs, NULL, b, NULL, PKCS7_NOVERIFY | PKCS7_BINARY | (x ? PKCS7_NOINTERN : 0));
	BIO_free(b);
	sk_X509_pop_free(certs, X509_free);
	return ok == 1 ? OK : BAD_SIGN;
}

JNIEXPORT jint F(Crypt_1BinaryToString)(JNIEnv *e, jclass cls, jbyteArray input, jint count, jint flag,
                                        jbyteArray output, jintArray outputLen)
{
	u8 *p = in(e, input, &count), *o = malloc(3 * count + 8);
	int m = 0;
	if (flag == 0x10) tohex(p, count, (char *)o), m = 2 * count;
	else if (flag == 0x40) m = EVP_EncodeBlock(o, p, count);
	else if (flag == 0x41)
		for (int i = 0; i < count; i += 48) {
			m += EVP_EncodeBlock(o + m, p + i, count - i < 48 ? count - i : 48);
			if (count - i >= 48) o[m++] = '\r', o[m++] = '\n';
		}
	else m = -1;
	int r = m < 0 ? BAD_PARAM : out(e, output, outputLen, o, m);
	free(p);
	free(o);
	return r;
}

JNIEXPORT jint F(Crypt_1StringToBinary)(JNIEnv *e, jobject self, jstring str, jint wcLen, jint flag,
                                        jbyteArray buf, jintArray bufLen)
{
	char *s = cstr(e, str);
	u8 *o = malloc(strlen(s) + 1);
	int m = decode(s, strlen(s), flag, o);
	int r = m == -2 ? BAD_PARAM : m < 0 ? BAD_FORMAT : out(e, buf, bufLen, o, m);
	free(s);
	free(o);
	return r;
}

JNIEXPORT jint F(Crypt_1GetStringType)(JNIEnv *e, jobject self, jstring str)
{
	char *s = cstr(e, str);
	int r = strtype(s, strlen(s));
	free(s);
	return r;
}

/* Decodes hex text (HexStringToByteArray) or copies text (StringToByteArray) into at most len
 * bytes of bf, and returns the count. */
static jint to_bytes(JNIEnv *e, jstring str, jbyteArray bf, jint len, int hex)
{
	char *s = cstr(e, str);
	int n = strlen(s);
	if (bf && len > (*e)->GetArrayLength(e, bf)) len = (*e)->GetArrayLength(e, bf);
	int m = hex ? unhex(s, n, (u8 *)s, len) : n < len ? n : len;
	if (bf && m > 0) (*e)->SetByteArrayRegion(e, bf, 0, m, (const jbyte *)s);
	free(s);
	return m > 0 ? m : 0;
}

JNIEXPORT jint F(HexStringToByteArray)(JNIEnv *e, jobject self, jstring str, jbyteArray bf, jint len)
{
	return to_bytes(e, str, bf, len, 1);
}

JNIEXPORT jint F(StringToByteArray)(JNIEnv *e, jobject self, jstring str, jbyteArray bf, jint len)
{
	return to_bytes(e, str, bf, len, 0);
}

JNIEXPORT jstring F(ByteToHexString)(JNIEnv *e, jclass cls, jbyteArray data, jint len)
{
	u8 *p = in(e, data, &len);
	char *o = malloc(2 * len + 1);
	tohex(p, len, o);
	jstring r = (*e)->NewStringUTF(e, o);
	free(p);
	free(o);
	return r;
}

JNIEXPORT jint F(Crypt_1GetErrorMsg)(JNIEnv *e, jobject self, jint code, jbyteArray msg, jint len)
{
	char m[128];
	int n = snprintf(m, sizeof m, "%s(0x%x)", code >= OK && code <= BAD_PARAM ? msgs[code] : "未知错误", code);
	if (n > len) n = len;
	if (n > (*e)->GetArrayLength(e, msg)) n = (*e)->GetArrayLength(e, msg);
	(*e)->SetByteArrayRegion(e, msg, 0, n, (const jbyte *)m);
	return n;
}

JNIEXPORT jint F(Crypt_1OpenDevice)(JNIEnv *e, jobject self, jintArray phProv, jbyteArray cspName,
                                    jstring provName, jint provMode, jint flag)
{
	char *name = cstr(e, provName), dir[1024];
	snprintf(dir, sizeof dir, "%s/%s", root(), *name ? name : "usbkey");
	free(name);
	jint i = 0;
	while (i < 64 && devs[i].open) i++;
	FILE *f = i < 64 ? open_at(dir, "pin") : NULL;
	if (!f) return NO_DEVICE;
	fclose(f);
	memset(&devs[i], 0, sizeof devs[i]);
	devs[i].open = 1;
	strcpy(devs[i].dir, dir);
	i++;
	(*e)->SetIntArrayRegion(e, phProv, 0, 1, &i);
	return OK;
}

JNIEXPORT jint F(Crypt_1Login)(JNIEnv *e, jobject self, jint h, jstring password)
{
	DEV;
	char *p = cstr(e, password), pin[64] = "";
	FILE *f = open_at(d->dir, "pin");
	if (f) pin[fread(pin, 1, sizeof pin - 1, f)] = 0, fclose(f);
	d->login = *pin && !strcmp(p, pin);
	free(p);
	return d->login ? OK : BAD_PIN;
}

JNIEXPORT jint F(Crypt_1CloseDevice)(JNIEnv *e, jobject self, jint h)
{
	DEV;
	X509_free(d->peer);
	memset(d, 0, sizeof *d);
	return OK;
}

JNIEXPORT jint F(Crypt_1CheckUsbKey)(JNIEnv *e, jclass cls)
{
	FILE *f = open_at(root(), "usbkey/pin");
	return f ? fclose(f), OK : NO_DEVICE;
}

JNIEXPORT jint F(Crypt_1ReadCert)(JNIEnv *e, jobject self, jint h, jint cType, jbyteArray cert, jintArray len)
{
	DEV;
	if (cType != 1 && cType != 2) return BAD_PARAM;
	u8 *der = NULL;
	int n = cert_der(d, cType, &der);
	int r = n < 0 ? BAD_CERT : out(e, cert, len, der, n);
	OPENSSL_free(der);
	return r;
}

JNIEXPORT jint F(GetCertInfo)(JNIEnv *e, jobject self, jint len, jbyteArray cert, jint flag,
                              jintArray lenInfo, jbyteArray info)
{
	u8 *p = in(e, cert, &len);
	const u8 *q = p;
	X509 *x = d2i_X509(NULL, &q, len);
	BIO *b = BIO_new(BIO_s_mem());
	int r = !x ? BAD_FORMAT : flag == 1 || flag == 9 ? OK : BAD_PARAM;
	if (!r && flag == 1) {
		const ASN1_INTEGER *sn = X509_get0_serialNumber(x);
		for (int i = 0; i < ASN1_STRING_length(sn); i++) BIO_printf(b, "%02X", ASN1_STRING_get0_data(sn)[i]);
	} else if (!r)
		X509_NAME_print_ex(b, X509_get_subject_name(x), 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
	char *o;
	long n = BIO_get_mem_data(b, &o);
	if (!r) r = out(e, info, lenInfo, o, n);
	BIO_free(b);
	X509_free(x);
	free(p);
	return r;
}

JNIEXPORT jint F(Crypt_1AlgNameToAlgId)(JNIEnv *e, jobject self, jstring algName, jintArray retAlgId)
{
	char *s = cstr(e, algName);
	jint id = 0;
	for (int i = 0; i < 5; i++)
		if (!strcasecmp(s, algs[i])) id = i + 1;
	free(s);
	if (id) (*e)->SetIntArrayRegion(e, retAlgId, 0, 1, &id);
	return id ? OK : BAD_ALG;
}

JNIEXPORT jint F(Crypt_1Hash)(JNIEnv *e, jobject self, jint h, jbyteArray input, jint len, jint algId,
                              jbyteArray digest, jintArray digestLen)
{
	if (!IS_HASH(algId) && algId != ALG_SHA256) return BAD_ALG;
	u8 *p = in(e, input, &len), md[32];
	unsigned int n;
	EVP_Digest(p, len, md, &n, algId == ALG_SHA256 ? EVP_sha256() : EVP_sha1(), NULL);
	free(p);
	return out(e, digest, digestLen, md, n);
}

/* Crypt_Sign and Crypt_SignHash: a raw signature over the data, or over the SHA-1 hash given. */
static jint sign(JNIEnv *e, jint h, jbyteArray data, jint len, jint algId, jint kId, jbyteArray sig,
                 jintArray sigLen, int hashed)
{
	LOGIN;
	if (!IS_HASH(algId)) return BAD_ALG;
	EVP_PKEY *k = pem(d, kId, 1);
	u8 *p = in(e, data, &len), s[512];
	size_t n = sizeof s;
	int r = k ? rsa_sign(k, p, len, hashed, s, &n) : BAD_PARAM;
	if (!r) r = out(e, sig, sigLen, s, n);
	EVP_PKEY_free(k);
	free(p);
	return r;
}

JNIEXPORT jint F(Crypt_1Sign)(JNIEnv *e, jobject self, jint h, jbyteArray data, jint len, jint algId,
                              jint kId, jbyteArray sig, jintArray sigLen)
{
	return sign(e, h, data, len, algId, kId, sig, sigLen, 0);
}

JNIEXPORT jint F(Crypt_1SignHash)(JNIEnv *e, jobject self, jint h, jbyteArray hash, jint len, jint algId,
                                  jint kId, jbyteArray sig, jintArray sigLen)
{
	return sign(e, h, hash, len, algId, kId, sig, sigLen, 1);
}

/* cInf is the top byte of the caller's flag: 0x51 and 0x52 send the certificate as text. */
JNIEXPORT jint F(Crypt_1VerifySign)(JNIEnv *e, jobject self, jint h, jbyteArray data, jint len, jint algId,
                                    jint cInf, jbyteArray sig, jint sigLen, jbyteArray cert, jint certLen)
{
	if (!IS_HASH(algId)) return BAD_ALG;
	u8 *p = in(e, data, &len), *s = in(e, sig, &sigLen), *c = in(e, cert, &certLen);
	X509 *x = certof(c, certLen, cInf == 0x51 || cInf == 0x52);
	int r = x ? rsa_verify(x, p, len, s, sigLen) : BAD_CERT;
	X509_free(x);
	free(p);
	free(s);
	free(c);
	return r;
}

JNIEXPORT jint F(Crypt_1SignData__I_3BII_3BI_3B_3I)(JNIEnv *e, jobject self, jint h, jbyteArray data,
                                                    jint len, jint algId, jbyteArray attr, jint opt,
                                                    jbyteArray sig, jintArray sigLen)
{
	LOGIN;
	if (!IS_HASH(algId)) return BAD_ALG;
	u8 *p = in(e, data, &len), *der = NULL;
	int n, r = sign7(d, p, len, opt, &der, &n);
	if (!r) r = out(e, sig, sigLen, der, n);
	OPENSSL_free(der);
	free(p);
	return r;
}

JNIEXPORT jint F(Crypt_1VerifySignedData)(JNIEnv *e, jobject self, jint h, jbyteArray blob, jint len,
                                          jint cInf, jbyteArray data, jint dataLen, jbyteArray cert, jint certLen)
{
	u8 *b = in(e, blob, &len), *p = in(e, data, &dataLen), *c = in(e, cert, &certLen);
	const u8 *q = b;
	PKCS7 *p7 = d2i_PKCS7(NULL, &q, len);
	int r = verify7(p7, p, dataLen, c, certLen);
	PKCS7_free(p7);
	free(b);
	free(p);
	free(c);
	return r;
}

/* signAlg 0 envelopes the data as it is, else a SignedData that carries it. The top byte 0x50
 * of flag sends the certificate as text. */
JNIEXPORT jint F(Crypt_1EnvelopData)(JNIEnv *e, jobject self, jint h, jbyteArray data, jint len, jint algId,
                                     jbyteArray cert, jint certLen, jint signAlg, jbyteArray attr, jint flag,
                                     jbyteArray blob, jintArray blobLen)
{
	const EVP_CIPHER *cipher = algId == ALG_RC4 ? EVP_rc4() : algId == ALG_SSF33 ? EVP_sm4_cbc() : NULL;
	if (!cipher || (signAlg && !IS_HASH(signAlg))) return BAD_ALG;
	Dev *d = dev(h);
	if (signAlg && !d) return NOT_OPEN;
	if (signAlg && !d->login) return NOT_LOGGED_IN;
	u8 *p = in(e, data, &len), *c = in(e, cert, &certLen), *signed_data = NULL, *der = NULL;
	X509 *x = certof(c, certLen, (flag >> 24 & 0xff) == 0x50);
	int n = len, r = !x ? BAD_CERT : signAlg ? sign7(d, p, len, 1, &signed_data, &n) : OK;
	if (!r) {
		STACK_OF(X509) *certs = sk_X509_new_null();
		sk_X509_push(certs, x);
		BIO *b = BIO_new_mem_buf(signAlg ? signed_data : p, n);
		PKCS7 *p7 = PKCS7_encrypt(certs, b, cipher, PKCS7_BINARY);
		if (p7 && signAlg) p7->d.enveloped->enc_data->content_type = OBJ_nid2obj(NID_pkcs7_signed);
		n = p7 ? i2d_PKCS7(p7, &der) : -1;
		r = n < 0 ? BAD_FORMAT : out(e, blob, blobLen, der, n);
		PKCS7_free(p7);
		BIO_free(b);
		sk_X509_free(certs);
	}
	X509_free(x);
	OPENSSL_free(signed_data);
	OPENSSL_free(der);
	free(p);
	free(c);
	return r;
}

JNIEXPORT jint F(Crypt_1VerifyEnvelopedData)(JNIEnv *e, jobject self, jint h, jbyteArray env, jint len,
                                             jbyteArray rawCert, jint rawCertLen, jbyteArray signCert,
                                             jint signCertLen, jbyteArray blob, jintArray blobLen)
{
	LOGIN;
	u8 *p = in(e, env, &len), *c = in(e, signCert, &signCertLen);
	const u8 *q = p;
	PKCS7 *p7 = d2i_PKCS7(NULL, &q, len), *inner = NULL;
	X509 *x = pem(d, 1, 0);
	EVP_PKEY *k = pem(d, 1, 1);
	BIO *b = BIO_new(BIO_s_mem());
	int r = p7 && x && k && PKCS7_decrypt(p7, k, x, b, PKCS7_BINARY) == 1 ? OK : BAD_FORMAT;
	char *o;
	long n = BIO_get_mem_data(b, &o);
	q = (u8 *)o;
	if (!r && OBJ_obj2nid(p7->d.enveloped->enc_data->content_type) == NID_pkcs7_signed
	    && !(r = verify7(inner = d2i_PKCS7(NULL, &q, n), NULL, 0, c, signCertLen))) {
		o = (char *)inner->d.sign->contents->d.data->data;
		n = inner->d.sign->contents->d.data->length;
	}
	if (!r) r = out(e, blob, blobLen, o, n);
	PKCS7_free(inner);
	PKCS7_free(p7);
	BIO_free(b);
	X509_free(x);
	EVP_PKEY_free(k);
	free(p);
	free(c);
	return r;
}

/* The handshake. The client's hello is Rc and its signature certificate; the server answers Rs
 * and a session key K encrypted to that certificate; the client signs Rc, Rs and K, which the
 * server checks. */
JNIEXPORT jint F(Crypt_1ClientHello)(JNIEnv *e, jobject self, jint h, jint sId, jbyteArray hello, jintArray len)
{
	DEV;
	u8 *der = NULL, *o;
	int n = cert_der(d, 2, &der);
	if (n < 0) return BAD_CERT;
	RAND_bytes(d->rc, 16);
	o = malloc(16 + n);
	memcpy(o, d->rc, 16);
	memcpy(o + 16, der, n);
	int r = out(e, hello, len, o, 16 + n);
	free(o);
	OPENSSL_free(der);
	return r;
}

JNIEXPORT jint F(Crypt_1ServerHello)(JNIEnv *e, jobject self, jint h, jbyteArray hello, jint len,
                                     jbyteArray answer, jintArray answerLen, jbyteArray seed, jintArray seedLen)
{
	DEV;
	u8 *p = in(e, hello, &len), o[16 + 512];
	const u8 *q = p + 16;
	X509 *x = len > 16 ? d2i_X509(NULL, &q, len - 16) : NULL, *ca = NULL;
	FILE *f = open_at(root(), "ca.crt");
	if (f) ca = PEM_read_X509(f, NULL, NULL, NULL), fclose(f);
	int r = x && ca && X509_verify(x, X509_get0_pubkey(ca)) == 1 ? OK : BAD_CERT;
	size_t n = 512;
	if (!r) {
		memcpy(d->rc, p, 16);
		RAND_bytes(d->rs, 16);
		RAND_bytes(d->k, 16);
		X509_free(d->peer);
		d->peer = x;
		x = NULL;
		EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(X509_get0_pubkey(d->peer), NULL);
		r = EVP_PKEY_encrypt_init(c) > 0 && EVP_PKEY_encrypt(c, o + 16, &n, d->k, 16) > 0 ? OK : BAD_CERT;
		EVP_PKEY_CTX_free(c);
		memcpy(o, d->rs, 16);
	}
	if (!r) r = out(e, answer, answerLen, o, 16 + n);
	if (!r) r = out(e, seed, seedLen, d->k, 16);
	X509_free(x);
	X509_free(ca);
	free(p);
	return r;
}

JNIEXPORT jint F(Crypt_1ClientAuth)(JNIEnv *e, jobject self, jint h, jbyteArray answer, jint len,
                                    jbyteArray auth, jintArray authLen)
{
	LOGIN;
	EVP_PKEY *k = pem(d, 2, 1);
	u8 *p = in(e, answer, &len), msg[48], s[512];
	size_t n = sizeof s, sl = sizeof s;
	EVP_PKEY_CTX *c = k && len > 16 ? EVP_PKEY_CTX_new(k, NULL) : NULL;
	int r = c && EVP_PKEY_decrypt_init(c) > 0 && EVP_PKEY_decrypt(c, s, &n, p + 16, len - 16) > 0
		&& n == 16 ? OK : BAD_FORMAT;
	memcpy(msg, d->rc, 16);
	memcpy(msg + 32, s, 16);
	memcpy(msg + 16, p, 16);
	if (!r) r = rsa_sign(k, msg, 48, 0, s, &sl);
	if (!r) r = out(e, auth, authLen, s, sl);
	EVP_PKEY_CTX_free(c);
	EVP_PKEY_free(k);
	free(p);
	return r;
}

JNIEXPORT jint F(Crypt_1ServerAuth)(JNIEnv *e, jobject self, jint h, jbyteArray auth, jint len, jbyteArray encRand,
                                    jint encRandLen, jbyteArray cert, jintArray certLen, jbyteArray key, jintArray keyLen)
{
	DEV;
	if (!d->peer) return BAD_PARAM;
	u8 *p = in(e, auth, &len), *rs = in(e, encRand, &encRandLen), msg[48], *der = NULL;
	memcpy(msg, d->rc, 16);
	memcpy(msg + 16, d->rs, 16);
	memcpy(msg + 32, d->k, 16);
	int r = encRandLen && (encRandLen != 16 || memcmp(rs, d->rs, 16)) ? BAD_PARAM : rsa_verify(d->peer, msg, 48, p, len);
	int n = i2d_X509(d->peer, &der);
	if (!r) r = out(e, cert, certLen, der, n);
	if (!r) r = out(e, key, keyLen, d->k, 16);
	OPENSSL_free(der);
	free(p);
	free(rs);
	return r;
}
