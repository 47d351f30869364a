/*
 * Wraps a native crypto library, loaded once per class, so that callers can open a device handle,
 * read certificates, hash, sign, verify, seal and open digital envelopes, and run a hello/auth
 * exchange. Each operation turns string input (hex, base64 or plain text) into byte buffers and
 * calls a native function with hProv. It then reports through the public fields errCode, errMsg
 * and strResult rather than by returning data. The device operations need openDevice to have set
 * hProv first, and closeDevice resets it to 0. The fields and lenResult are shared by every call,
 * so each result must be read before the next call on the same instance.
 */
package isc.crypt;

public class IscJcrypt {
	static {
		System.loadLibrary("IscJcryptApi");		
	}
	/**
	 * Native device handle; 0 means no device is open. Only a successful Crypt_OpenDevice sets it,
	 * and closeDevice clears it.
	 */
	private int			hProv = 0;
	/**
	 * Capacity of the signature, digest-signing and handshake output buffers; it is also written
	 * into lenResult as the limit the native call may fill.
	 */
	private int			MAX_BUFF_LENGTH = 4096;
	/**
	 * Capacity of the certificate buffers used by readCert, the verify methods and envelopData.
	 */
	private int			MAX_CERT_LENGTH = 2048;
	private	int			AT_KEYEXCHANGE  = 1;
	/**
	 * Key selector that sign passes to Crypt_Sign and Crypt_SignHash.
	 */
	private	int			AT_SIGNATURE    = 2;
	public String serialNumber;
	// 导出内部公钥标识
	private int CAPUBKEY		=	0x00000000;
	private int PUBKEY_CERTIFICATE=	0x00000020;
	private int PUBKEY_RSA_PKCS1  =	0x00000030;
	private int PUBKEY_RSA_MODULUS=	0x00000040;
	// 签名选项
	private int SIGN_HASHED_DATA=	0x00000010;
	private int SIGN_INCLUDE_NONE=	0x00000000;
	private int SIGN_INCLUDE_DATA=	0x00000001;
	private int SIGN_INCLUDE_CERT=	0x00000001;
	private int SIGN_EXCLUDE_SIGN=	0x00000004;
	private int SIGN_INCLUDE_ATTR=	0x00000008;
	// 返回结果格式
	private int SIGN_FORMAT_B64   =	0x00400000;
	private int SIGN_FORMAT_B64CRLF=	0x00410000;
	// 内部错误代码
	private int ERR_DATA_LENGTH = 9;				//数据长度错误
	private int ERR_FUNCTION_PARAM=11;			   //函数参数错误
	
	/**
	 * String-type codes passed as the flag to Crypt_BinaryToString and Crypt_StringToBinary, and
	 * compared with what Crypt_GetStringType returns.
	 */
	private final int CRYPT_STRING_TYPE_CRLF=		0x00000001;
	private final int CRYPT_STRING_TYPE_BASE64=	0x00000040;	
	private final int CRYPT_STRING_TYPE_BASE64CRLF=0x00000041;
	private final int CRYPT_STRING_TYPE_BASE64CERTHEADER=0x00000043;
	private final int CRYPT_STRING_TYPE_BASE64REQUESTHEADER=0x00000045;
	private final int CRYPT_STRING_TYPE_BASE64X509CRLHEADER=0x00000047;
	private final int CRYPT_STRING_TYPE_HEX=			0x00000010;		
	private final int CRYPT_STRING_TYPE_HEXCRLF=		0x00000011;		
	private final int CRYPT_STRING_TYPE_HEXADDR=		0x00000013;		
	private final int CRYPT_STRING_TYPE_HEXASCIIADDR=	0x00000015;	
	/**
	 * Set by isDeviceOpened() to the current hProv, so any nonzero value means a device is open.
	 */
	public int isDeviceOpened;
	/**
	 * Provider types passed as provMode to openDevice; openAuthSrv uses CRYPT_PROV_TYPE_APKCS11.
	 */
	public static final int CRYPT_PROV_TYPE_FILE	= 0x100;
	public static final int CRYPT_PROV_TYPE_IC		= 0x101;
	public static final int CRYPT_PROV_TYPE_IKEY	= 0x102;
	public static final int CRYPT_PROV_TYPE_CARD	= 0x103;
	public static final int CRYPT_PROV_TYPE_SBOX	= 0x104;
	public static final int CRYPT_PROV_TYPE_GPKCS11 = 0x200;
	public static final int CRYPT_PROV_TYPE_RPKCS11 = 0x204;
	public static final int CRYPT_PROV_TYPE_APKCS11 = 0x604;
	public static final int CRYPT_PROV_TYPE_EXTCARD	= 0x403; 
	
	/**
	 * System.arraycopy throws IndexOutOfBoundsException when start+len runs past src, so callers
	 * clamp len first.
	 */
	public byte[] byteCopy(byte[] src,int start,int len){
		byte[] des = new byte[len];
		System.arraycopy(src,start,des,0,len);
		return des;
	}
	/**
	 * A len that runs past the end is clamped to the bytes that are left. With flag 0 the bytes
	 * are decoded with the platform default charset; any other flag selects a native text
	 * encoding. The output buffer is sized len*3+10 (for example 4 bytes gives 22), and the native
	 * call rewrites dlen[0] to the real length. The method returns null on null or empty input, on
	 * a zero length, or on a native error.
	 */
	public String ByteArrayToString(byte[] src,int start,int len,int flag){
		if (src==null || src.length==0) return null;
		if (len+start>src.length)
			len = src.length-start;
		if (len==0) return null;
		byte[] des = byteCopy(src,start,len);
		if (flag == 0) 
			return new String(des);
		int[] dlen = new int[1];
		dlen[0] = len*3+10;
		byte[] dest = new byte[dlen[0]];
		int ret = Crypt_BinaryToString(des, len, flag, dest, dlen);
		if(ret==0) 
			return new String(dest,0,dlen[0]);
		else
			return null;
	}
	/**
	 * Reverse of ByteArrayToString. The output capacity is the whole source length, because
	 * decoding hex or base64 never gives more bytes than there are characters. The result is
	 * trimmed to the count the native call writes back into dlen[0].
	 */
	public byte[] StringToByteArray(String src,int start,int len,int flag){
		if (src==null) return null;
		if (len+start>src.length())
			len = src.length()-start;
		if (len==0) return null;
		String str = src.substring(start,start+len);
		if (flag == 0) 
			return str.getBytes();
		int[] dlen = new int[1];
		dlen[0] = src.length();
		byte[] dest = new byte[dlen[0]];
		int ret = Crypt_StringToBinary(str, str.length(), flag, dest, dlen);
		if(ret==0) 
			return byteCopy(dest,0,dlen[0]);
		else
			return null;
	}
	public String ByteArrayToString(byte[] src,int start,int len){
		if(src==null) return null;
		return ByteArrayToString(src,start,len,0);
	}
	/**
	 * Decodes the whole array with the platform default charset.
	 */
	public String ByteArrayToString(byte[] src){
		if(src==null) return null;
		return new String(src);
	}
	public String ByteArrayToHexString(byte[] src,int start,int len){
		return ByteArrayToString(src,start,len,CRYPT_STRING_TYPE_HEX);
	}
	/**
	 * These whole-array overloads read src.length before any null check, so a null argument throws
	 * NullPointerException instead of returning null.
	 */
	public String ByteArrayToHexString(byte[] src){
		return ByteArrayToString(src,0,src.length,CRYPT_STRING_TYPE_HEX);
	}
	public String ByteArrayToBase64String(byte[] src,int start,int len){
		return ByteArrayToString(src,start,len,CRYPT_STRING_TYPE_BASE64);
	}
	public String ByteArrayToBase64String(byte[] src){
		return ByteArrayToString(src,0,src.length,CRYPT_STRING_TYPE_BASE64);
	}
	public String ByteArrayToBase64StringCrlf(byte[] src,int start,int len){
		return ByteArrayToString(src,start,len,CRYPT_STRING_TYPE_BASE64CRLF);
	}
	public String ByteArrayToBase64StringCrlf(byte[] src){
		return ByteArrayToString(src,0,src.length,CRYPT_STRING_TYPE_BASE64CRLF);
	}
	/**
	 * Encodes with the platform default charset, with no hex or base64 step.
	 */
	public byte[] StringToByteArray(String src){
		return src.getBytes();
	}
	public byte[] HexStringToByteArray(String src){
		return StringToByteArray(src,0,src.length(),CRYPT_STRING_TYPE_HEX);
	}	
	public byte[] Base64StringToByteArray(String src){
		return StringToByteArray(src,0,src.length(),CRYPT_STRING_TYPE_BASE64);
	}	
	/**
	 * Outcome of the last operation: errCode is 0 on success, and errMsg is an operation label,
	 * "--", then the native message text.
	 */
	public	int errCode;
	public	String errMsg;
	/**
	 * One-element in/out length shared by the native calls: it is set to the buffer capacity
	 * before a call and holds the written length afterwards.
	 */
	public int[] lenResult = new int[1];
	/**
	 * Text output of the last successful operation; a failed call leaves it unchanged, so it may
	 * still hold an older result.
	 */
	public String strResult;
	//打开加密设备
	public	int openDevice(String provName,String cspName,int provMode,String usrPin){
		int[] phProv = new int[1];
		phProv[0] = 0;
		if (hProv!=0) closeDevice();
		byte[] dstr = cspName.getBytes();
		byte[] mstr = new byte[256];
		for (int i=0;i<256;i++) mstr[i] = 0;
		System.arraycopy(dstr,0,mstr,0,dstr.length);
		errCode = Crypt_OpenDevice(phProv,mstr,provName,provMode,0);
		if (errCode==0) hProv = phProv[0];
		if (errCode==0 && !isEmpty(usrPin)){
			errCode = Crypt_Login(hProv,usrPin);
			makeErrMsg(errCode);
			errMsg = "打开加密设备时验证用户口令--"+errMsg;
			strResult = cspName;
			return errCode;
		}
		makeErrMsg(errCode);
		errMsg = "打开设备--"+errMsg;
		return errCode;
	}
	/**
	 * Overloads fill in mode 1 and an empty PIN, which skips login.
	 */
	public	int openDevice(String provName,String cspName,int provMode){
		return openDevice(provName,cspName,provMode,"");
	}
	public	int openDevice(String provName,String cspName){
		return openDevice(provName,cspName,1,"");
	}
	public	int openDevice(String provName){
		return openDevice(provName,"",1,"");
	}
	/**
	 * Opens the auth service provider on slot1 with the APKCS11 provider type; the no-argument
	 * form uses a built-in PIN.
	 */
	public	int openAuthSrv(String usrPin){
		return openDevice("authclt","slot1",CRYPT_PROV_TYPE_APKCS11,usrPin);
	}
	public int openAuthSrv(){
		return openDevice("authclt","slot1",CRYPT_PROV_TYPE_APKCS11,"88880001");
	}
	/**
	 * Empty provider and CSP names with mode 1.
	 */
	public	int openUsbKey(String usrPin){
		return openDevice("","",1,usrPin);
	}
	public	int openUsbKey(){
		return openDevice("","",1,"");
	}
	//查询加密设备是否已打开
	public	int isDeviceOpened(){
		errCode = 0;
		isDeviceOpened = hProv;
		makeErrMsg(errCode);
		errMsg = "查询设备--"+errMsg;
		return errCode;
	}
	//关闭加密设备
	public	int closeDevice(){
		if (hProv!=0){
			errCode = Crypt_CloseDevice(hProv);
		} 
		hProv = 0;
		makeErrMsg(errCode);
		errMsg = "关闭加密设备--"+errMsg;
		return errCode;
	}
	/**
	 * Fetches the text for a code into a 200-byte buffer; the native return value is the number of
	 * bytes used.
	 */
	private void makeErrMsg(int code){
		byte[] mstr = new byte[200];
		int l = Crypt_GetErrorMsg(code,mstr,200);
		errMsg = new String(mstr, 0, l);
	}
	public String getErrMsg(int code){
		byte[] mstr = new byte[200];
		int l = Crypt_GetErrorMsg(code,mstr,200);
		errMsg = new String(mstr, 0, l);
		return errMsg;
	}
	/**
	 * An empty prefix gives just the message; otherwise the result is m, "--" and then the
	 * message.
	 */
	public String getErrMsg(String m,int code){
		if (isEmpty(m)) return getErrMsg(code);
		return m+"--"+getErrMsg(code);
	}
	public String getErrMsg(){
		return errMsg;
	}

	/**
	 * Picks the output text form from the format bits in flag. With no format bit set, for example
	 * flag = 0, the result is hex.
	 */
	private String toResultString(byte[] sb,int lenSb,int flag){
		String sResult;
		// B64CRLF is tested first because its value 0x00410000 includes the B64 bit 0x00400000; in
		// the other order every CRLF request would get plain base64.
		if ((flag&SIGN_FORMAT_B64CRLF)==SIGN_FORMAT_B64CRLF){
			sResult = ByteArrayToBase64StringCrlf(sb,0,lenSb);
		}else if((flag&SIGN_FORMAT_B64)==SIGN_FORMAT_B64){
			sResult = ByteArrayToBase64String(sb,0,lenSb);
		} else {
   		    sResult = ByteArrayToHexString(sb,0,lenSb);
		}
		return sResult;
		
	}
	// 读证书
	public int readCert(int certType,int flag){
		byte[] sb = new byte[MAX_CERT_LENGTH];
		lenResult[0] = MAX_CERT_LENGTH;
		errCode = Crypt_ReadCert(hProv,certType,sb,lenResult);
		if (errCode==0){
			strResult = toResultString(sb,lenResult[0],flag);
		}
		makeErrMsg(errCode);
		errMsg = "读出证书--"+errMsg;
		return errCode;
	}
	public int readCert(int certType){
		return readCert(certType,0);
	}
	// 数据摘要
	public int digestData(String sData,int dataLen,String algName,int flag){
		// Capacity is 64 bytes, the size of the longest digest (SHA-512), and lenResult[0] passes
		// that limit in.
		byte[] abDigest = new byte[64];
		int[] si = new int[1];
		if (isEmpty(sData)){
			errCode = ERR_FUNCTION_PARAM;
			makeErrMsg(errCode);
			errMsg = "数据摘要--"+errMsg;
			return errCode;
		}
		// A dataLen of 0 means the whole string length. The input is decoded as hex only when its
		// length is exactly twice dataLen. So "0A1B" with dataLen 2 becomes 2 bytes, while with
		// dataLen 0 it becomes 4 text bytes, since 8 is not 4.
		if (dataLen==0) dataLen = sData.length();
		byte[] sb = new byte[dataLen*2];
		int lenSb;
		if (dataLen*2 == sData.length())
			lenSb = HexStringToByteArray(sData,sb,dataLen);
		else{
			sb = sData.getBytes();
			lenSb = sb.length;
		}
		// Falls back to SHA1 when no algorithm name is given.
		if (isEmpty(algName)) algName = "SHA1";
		// A name the native library does not know skips hashing, and its error code is reported.
		errCode = Crypt_AlgNameToAlgId(algName,si);
		if (errCode==0){
			lenResult[0] = 64;
			errCode = Crypt_Hash(hProv,sb,lenSb,si[0],abDigest,lenResult);

		}
		if (errCode==0){
			strResult = toResultString(abDigest,lenResult[0],flag);
		}
		makeErrMsg(errCode);
		errMsg = "数据摘要--"+errMsg;
		return errCode;
	}
	public int digestData(String sData,int dataLen,String algName){
		return digestData(sData,dataLen,algName,0);
	}
	public int digestData(String sData){
		return digestData(sData,0,"SHA1",0);
	}
	// 不带原文的数字签名
	public int sign(String sData,int dataLen,String algName,int flag){
		byte[] sb = new byte[MAX_BUFF_LENGTH];
		int[] si = new int[1];
		if (isEmpty(sData)){
			errCode = ERR_FUNCTION_PARAM;
			makeErrMsg(errCode);
			errMsg = "数字签名--"+errMsg;
			return errCode;
		}
		if (dataLen==0) dataLen = sData.length();
		byte[] data = new byte[dataLen*2];
		int lenData ;
		// Crypt_GetStringType decides base64 first, so a string that is both valid hex and valid
		// base64 follows the base64 path.
		if ((flag&SIGN_HASHED_DATA)!=0){
			if (Crypt_GetStringType(sData)==CRYPT_STRING_TYPE_BASE64){
				data = Base64StringToByteArray(sData);
				lenData = data.length;
			} else {
				if (dataLen*2 != sData.length()){
					errCode = ERR_DATA_LENGTH;
					makeErrMsg(errCode);
					errMsg = "数字签名--"+errMsg;
					return errCode;
				}
					
				lenData = HexStringToByteArray(sData,data,dataLen);
			}
		}else if (dataLen*2 == sData.length())
			lenData = HexStringToByteArray(sData,data,dataLen);
		else{
			data = sData.getBytes();
			lenData = data.length;
		}
		// Defaults to SHA1withRSA.
		if (isEmpty(algName)) algName = "SHA1withRSA";
		errCode = Crypt_AlgNameToAlgId(algName,si);
		if (errCode!=0){
			makeErrMsg(errCode);
			errMsg = "数字签名--"+errMsg;
			return errCode;
		}
		lenResult[0] = MAX_BUFF_LENGTH;
		// A precomputed digest goes to Crypt_SignHash and raw data to Crypt_Sign; both use the
		// AT_SIGNATURE key.
		if ((flag&SIGN_HASHED_DATA)!=0)
			errCode = Crypt_SignHash(hProv,data,lenData,si[0],AT_SIGNATURE,sb,lenResult);
		else
			errCode = Crypt_Sign(hProv,data,lenData,si[0],AT_SIGNATURE,sb,lenResult);
		if (errCode==0){
			strResult = toResultString(sb,lenResult[0],flag);
		}
		makeErrMsg(errCode);
		errMsg = "数字签名--"+errMsg;
		return errCode;
	}
	public int sign(String sData,int dataLen,String algName){
		return sign(sData,dataLen,algName,0);
	}
	public int sign(String sData){
		return sign(sData,0,null,0);
	}
	// 带原文的数字签名
	public int signData(String sData,int dataLen,String algName,String signAttr,int flag){
		byte[] sb = new byte[MAX_BUFF_LENGTH];
		byte[] attr = new byte[8];
		int[] si = new int[1];
		if (isEmpty(sData)){
			errCode = ERR_DATA_LENGTH;
			makeErrMsg(errCode);
			errMsg = "数字签名--"+errMsg;
			return errCode;
		}
		if (dataLen==0) dataLen = sData.length();
		byte[] data = new byte[dataLen*2];
		int lenData ;
		// The attribute bit is removed so that it never reaches the native option value.
		if ((flag&SIGN_INCLUDE_ATTR)!=0)
			flag = flag & (~SIGN_INCLUDE_ATTR);
		if ((flag&SIGN_HASHED_DATA)!=0){
			int t = Crypt_GetStringType(sData);
			// Masking with 0xfffffe clears bit 0 (SIGN_INCLUDE_DATA) and the top byte; for example
			// 0x00400011 becomes 0x00400010.
			flag = flag & 0xfffffe;
			if (t==CRYPT_STRING_TYPE_BASE64){
				data = Base64StringToByteArray(sData);
				lenData = data.length;
			} else {
				if (dataLen*2 != sData.length()){
					errCode = ERR_DATA_LENGTH;
					makeErrMsg(errCode);
					errMsg = "数字签名--"+errMsg;
					return errCode;
				}
					
				lenData = HexStringToByteArray(sData,data,dataLen);
			}
		}else if (dataLen*2 == sData.length())
			lenData = HexStringToByteArray(sData,data,dataLen);
		else{
			data = sData.getBytes();
			lenData = data.length;
		}
		if (isEmpty(algName)) algName = "SHA1withRSA";
		errCode = Crypt_AlgNameToAlgId(algName,si);
		if (errCode!=0){
			makeErrMsg(errCode);
			errMsg = "数字签名--"+errMsg;
			return errCode;
		}
		// Only the low byte goes to the native call as options, while the format bits stay in flag
		// for toResultString. For example, 0x00400010 sends 0x10 and gives a base64 result.
		int t = (flag&0xff);
		lenResult[0] = MAX_BUFF_LENGTH;
		// Calls the eight-argument Crypt_SignData overload with a zero-filled 8-byte attribute
		// buffer.
		errCode = Crypt_SignData(hProv,data,lenData,si[0],attr,t,sb,lenResult);
		if (errCode==0){
			strResult = toResultString(sb,lenResult[0],flag);
		}
		makeErrMsg(errCode);
		errMsg = "数字签名--"+errMsg;
		return errCode;
	}
	public int signData(String sData,int dataLen,String algName,String signAttr){
		return signData(sData,dataLen,algName,signAttr,0);
	}
	public int signData(String sData,int dataLen,String algName){
		return signData(sData,dataLen,algName,null,0);
	}
	public int signData(String sData){
		return signData(sData,0,"SHA1withRSA",null,0);
	}
	private boolean isEmpty(String str){
		if (str==null || str.equals("")) return true;
		return false;
	}
	//  验证带原文的数字签名
	public int verify(String sSign,String sData,int dataLen,String sCert,int flag,String algName){
		byte[] sb = new byte[MAX_BUFF_LENGTH];
		byte[] mc = new byte[MAX_CERT_LENGTH];
		int[] algId = new int[1];
		int lenSb = 0,mclen = 0;
		if (isEmpty(sCert) || isEmpty(sSign) || isEmpty(sData)){
			errCode = ERR_FUNCTION_PARAM;
			makeErrMsg(errCode);
			errMsg = "验证签名--"+errMsg;
			return errCode;
		}
		if (Crypt_GetStringType(sSign)==CRYPT_STRING_TYPE_BASE64){
			sb = Base64StringToByteArray(sSign);
			lenSb = sb.length;
		}else
			lenSb = HexStringToByteArray(sSign, sb, MAX_BUFF_LENGTH);
		// dataLen is not defaulted here, so with dataLen 0 and non-empty data the test 0 == length
		// fails and the data is sent as text bytes.
		byte[] data = new byte[dataLen*2];
		int lenData;
		if (dataLen*2 == sData.length())
			lenData = HexStringToByteArray(sData,data,dataLen);
		else{
			data = sData.getBytes();
			lenData = data.length;
		}
		// A flag of 0 becomes 0x20000000, whose top byte 0x20 takes the decoded-certificate branch
		// below.
		if (flag==0) flag = 0x20000000;
		// 标志最高字节为0x50~0x52时证书按原字符串传入
		int f = flag/0x1000000;
		if (f==0x50 || f==0x51 || f==0x52){
			if (f==0x50) f = 0x52;
			mc = sCert.getBytes();
			mclen = mc.length;
		} else{
			if (Crypt_GetStringType(sCert)==CRYPT_STRING_TYPE_BASE64){
				mc = Base64StringToByteArray(sCert);
				mclen = mc.length;
			} else
				mclen = HexStringToByteArray(sCert, mc, MAX_CERT_LENGTH);
		}
		if (isEmpty(algName)) algName = "SHA1withRSA";
		errCode = Crypt_AlgNameToAlgId(algName,algId);
		if (errCode!=0){
			makeErrMsg(errCode);
			errMsg = "验证签名--"+errMsg;
			return errCode;
		}
		errCode = Crypt_VerifySign(hProv,data,lenData,algId[0],f,sb,lenSb,mc,mclen);
		makeErrMsg(errCode);
		errMsg = "验证签名--"+errMsg;
		return errCode;
	}
	public int verify(String sSign,String sData,int dataLen,String sCert){
		return verify(sSign,sData,dataLen,sCert,0,"SHA1withRSA");
	}
	
	// 验证签名
	public int verifySign(String sSign,String sData,int dataLen,String sCert){
		byte[] sb = new byte[MAX_BUFF_LENGTH];
		byte[] mc = new byte[MAX_CERT_LENGTH];
		int lenSb = 0,mclen = 0;
		// An empty signature returns code 9 with a fixed message and makes no native call.
		if (isEmpty(sSign)){
			errMsg = "验证签名－签名数据为空字符串(0x9)";
			errCode = ERR_DATA_LENGTH;
			return errCode;
		}
		byte[] data = new byte[dataLen*2];
		if (Crypt_GetStringType(sSign)==CRYPT_STRING_TYPE_BASE64){
			sb = Base64StringToByteArray(sSign);
			lenSb = sb.length;
		}else
			lenSb = HexStringToByteArray(sSign, sb, MAX_BUFF_LENGTH);
		int lenData;
		// Empty data or dataLen 0 sends no data, so the overloads without dataLen always verify
		// with lenData 0.
		if (isEmpty(sData) || dataLen==0){
			lenData = 0;
		}else if (dataLen*2 == sData.length())
			lenData = HexStringToByteArray(sData,data,dataLen);
		else{
			data = sData.getBytes();
			lenData = data.length;
		}
		// With no certificate, mclen stays 0 and the native call gets an empty certificate length.
		if (isEmpty(sCert)){
			mclen = 0;
		} else if (Crypt_GetStringType(sCert)==CRYPT_STRING_TYPE_BASE64){
			mc = Base64StringToByteArray(sCert);
			mclen = mc.length;
		} else	
			mclen = HexStringToByteArray(sCert, mc, MAX_CERT_LENGTH);
		// cInf is always 0 on this path, unlike verify.
		errCode = Crypt_VerifySignedData(hProv,sb,lenSb,0,data,lenData,mc,mclen);
		makeErrMsg(errCode);
		errMsg = "验证签名--"+errMsg;
		return errCode;
	}
	public int verifySign(String sSign,String sData,int dataLen){
		return verifySign(sSign,sData,dataLen,null);
	}
	public int verifySign(String sSign,String sData){
		return verifySign(sSign,sData,0,null);
	}
	public int verifySign(String sSign){
		return verifySign(sSign,null,0,null);
	}
	
	// 数字信封
	public int envelopData(String sCert,String sData,int dataLen,String algSymm,String algSign,int flag){
		byte[] attr = new byte[8];
		byte[] mc = new byte[MAX_CERT_LENGTH];
		int[] symmAlgId = new int[1];
		int[] signAlgId = new int[1];
		int lenData = 0,mclen = 0;
		if (isEmpty(sData)){
			errCode = ERR_DATA_LENGTH;
			makeErrMsg(errCode);
			errMsg = "数字信封--"+errMsg;
			return errCode;
		}
		if (dataLen==0) dataLen = sData.length();
		byte[] data = new byte[dataLen*2+1];
		byte[] dt = new byte[dataLen*2+1+2000];
		if ((flag&SIGN_INCLUDE_ATTR)!=0)
			flag = flag & (~SIGN_INCLUDE_ATTR);
		if ((flag&0xff000000)==0x50000000){
			mclen = StringToByteArray(sCert, mc, MAX_CERT_LENGTH);
		}else{
			if (Crypt_GetStringType(sCert)==CRYPT_STRING_TYPE_BASE64){
				mc = Base64StringToByteArray(sCert);
				mclen = mc.length;
			} else
				mclen = HexStringToByteArray(sCert, mc, MAX_CERT_LENGTH);
		}
		// The payload is always sent as raw text bytes, even when it looks like hex; dataLen only
		// sizes the output buffer.
		data = sData.getBytes();
		lenData = data.length;
		// Falls back to SSF33 when no symmetric algorithm name is given.
		if (isEmpty(algSymm)) algSymm = "SSF33";
		errCode = Crypt_AlgNameToAlgId(algSymm,symmAlgId);
		if (errCode==0){
			// With no signing algorithm, signAlgId is 0 and SIGN_EXCLUDE_SIGN (4) is added to
			// flag.
			if (isEmpty(algSign)){
				signAlgId[0] = 0;
				flag = flag | SIGN_EXCLUDE_SIGN;
			}else{
				errCode = Crypt_AlgNameToAlgId(algSign,signAlgId);
			}
		}
		if (errCode!=0){
			makeErrMsg(errCode);
			errMsg = "数字信封--"+errMsg;
			return errCode;
		}
		// Output capacity is 2*dataLen+1+2000; for a 1000-character input that is 4001 bytes.
		lenResult[0] = dataLen*2+1+2000;
		// SIGN_INCLUDE_DATA is always set. The whole flag, including its format bits, goes to the
		// native call as lSgnAttr.
		flag = flag | SIGN_INCLUDE_DATA;
		errCode = Crypt_EnvelopData(hProv,data,lenData,symmAlgId[0],mc,mclen,signAlgId[0],attr,flag,dt,lenResult);
		if (errCode==0){
			strResult = toResultString(dt,lenResult[0],flag);
		}
		makeErrMsg(errCode);
		errMsg = "数字信封--"+errMsg;
		return errCode;
	}
	public int envelopData(String sCert,String sData,int dataLen,String algSymm,String algSign){
		return envelopData(sCert,sData,dataLen,algSymm,algSign,0);
	}
	public int envelopData(String sCert,String sData,int dataLen,String algSymm){
		return envelopData(sCert,sData,dataLen,algSymm,null,0);
	}
	public int envelopData(String sCert,String sData){
		return envelopData(sCert,sData,0,"SSF33",null,0);
	}
	//  解数字信封
	public int unenvelopData(String sEnvData,String sCert){
		byte[] mc = new byte[MAX_CERT_LENGTH];
		byte[] attr = new byte[10];
		int mclen = 0;
		if (isEmpty(sEnvData)){
			errCode = ERR_DATA_LENGTH;
			errMsg = "解数字信封－数字信封数据为空字符串(0x9)";
			return errCode;
		}
		int lenData = 0;
		byte[] dt = new byte[sEnvData.length()];
		if (Crypt_GetStringType(sEnvData)==CRYPT_STRING_TYPE_BASE64){
			dt = Base64StringToByteArray(sEnvData);
			lenData = dt.length;
		} else	
			lenData = HexStringToByteArray(sEnvData, dt, sEnvData.length()/2);
		// The certificate is decoded as base64 or as hex, like the signature checks do.
		if (sCert!=null && sCert!=""){
			if (Crypt_GetStringType(sCert)==CRYPT_STRING_TYPE_BASE64){
				mc = Base64StringToByteArray(sCert);
				mclen = mc.length;
			} else
				mclen = HexStringToByteArray(sCert, mc, MAX_CERT_LENGTH);
		}
		// The output buffer is as long as the decoded envelope, and lenResult starts at that size.
		lenResult[0] = lenData;
		byte[] sb = new byte[lenData];
		errCode = Crypt_VerifyEnvelopedData(hProv,dt,lenData,attr,0,mc,mclen,sb,lenResult);
		if (errCode==0){
			// The opened content is returned as default-charset text, not hex.
			strResult = bytesToString(sb,0,lenResult[0]);
		}
		makeErrMsg(errCode);
		errMsg = "解数字信封--"+errMsg;
		return errCode;
	}
	public int unenvelopData(String sEnvData){
		return unenvelopData(sEnvData,null);
	}
	
	/**
	 * isip is passed to the native call as sId, and the hello bytes are returned hex-encoded in
	 * strResult.
	 */
	public int clientHello(int isip){
		byte[] sb = new byte[MAX_BUFF_LENGTH];
		lenResult[0] = MAX_BUFF_LENGTH;
		errCode = Crypt_ClientHello(hProv, isip, sb, lenResult);
		makeErrMsg(errCode);
		errMsg = "生成ClientHello--"+errMsg;
		if (errCode==0){
			strResult = ByteToHexString(sb,lenResult[0]);
		}
		return errCode;
	}
	/**
	 * The hex hello is decoded and passed in sb, and sb also receives the output. strResult gets
	 * the reply as hex. The return value is the session key as hex, from at most 32 bytes, or ""
	 * when the call fails.
	 */
	public String  serverHello(String hello){
		byte[] sb = new byte[MAX_BUFF_LENGTH];
		byte[] pKey = new byte[32];
		int[] klen = new int[1];
		String sessionKey = "";
		int len = 0;
		len = HexStringToByteArray(hello, sb, MAX_BUFF_LENGTH);
		lenResult[0] = MAX_BUFF_LENGTH;
		klen[0] = 32;
		errCode = Crypt_ServerHello(hProv,sb,len, sb, lenResult,pKey,klen);
		if (errCode==0){
			strResult = ByteToHexString(sb,lenResult[0]);
			sessionKey = ByteToHexString(pKey,klen[0]);
		}
		makeErrMsg(errCode);
		errMsg = "生成ServerHello--"+errMsg;
		return sessionKey;
	}
	/**
	 * Decodes the hex input, runs the native client-auth step, and puts the hex output in
	 * strResult.
	 */
	public int  clientAuth(String hello){
		byte[] bin = new byte[MAX_BUFF_LENGTH];
		byte[] bout = new byte[MAX_BUFF_LENGTH];
		int len = 0;
		len = HexStringToByteArray(hello, bin, MAX_BUFF_LENGTH);
		lenResult[0] = MAX_BUFF_LENGTH;
		errCode = Crypt_ClientAuth(hProv,bin,len,bout, lenResult);
		makeErrMsg(errCode);
		errMsg = "生成客户端认证码--"+errMsg;
		if (errCode==0){
			strResult = ByteToHexString(bout,lenResult[0]);
		}
		return errCode;
	}
	/**
	 * hello is optional and is decoded into at most 16 bytes. bin holds both the decoded auth
	 * input and the native output, which is returned as hex in strResult.
	 */
	public int  serverAuth(String auth,String hello){
		byte[] bin = new byte[MAX_BUFF_LENGTH];
		byte[] pKey = new byte[32];
		int[] klen = new int[1];
		int len=0;
		byte[] encRand = new byte[16];
		int encRand_len = 0;
		len = HexStringToByteArray(auth, bin, MAX_BUFF_LENGTH);
		if (hello==null || hello=="") encRand_len = 0;
		else encRand_len = HexStringToByteArray(hello, encRand, 16);
		lenResult[0] = MAX_BUFF_LENGTH;
		klen[0] = 32;
		errCode = Crypt_ServerAuth(hProv,bin,len,encRand, encRand_len,bin,lenResult,pKey,klen);
		if (errCode==0){
			strResult = ByteToHexString(bin,lenResult[0]);
		}
		makeErrMsg(errCode);
		errMsg = "验证客户身份--"+errMsg;
		return errCode;
	}
    /**
     * Static native check that needs no device handle, so it works before openDevice.
     */
    public int checkKey(){
		errCode = Crypt_CheckUsbKey();
		makeErrMsg(errCode);
		errMsg = "检测UsbKey--"+errMsg;
		return errCode;
	}
	/**
	 * Returns null for an empty certificate. Otherwise it reads info code 1 through getCertInfo,
	 * then rebuilds errMsg by a native lookup of errCode (47 on failure).
	 */
	public String  getSerialnumber(String cert){
		if (isEmpty(cert)) return null;
		String serialnumber = getCertInfo(cert,1);
		makeErrMsg(errCode);
		errMsg = "取证书序列号--"+errMsg;
		return serialnumber;
	}
	/**
	 * cert must be hex; its byte length is half the string length, and the buffer is at least 2048
	 * bytes. Up to 200 bytes of info are returned as default-charset text. No device handle is
	 * used. On failure the result is null, errCode is 47, and the native code appears in errMsg.
	 */
	public String  getCertInfo(String cert,int flag){
		int len = cert.length()/2;
		int[] lenInfo = new int[1];
		String info = null;
		int err = 0;
		lenInfo[0] = 200;
		byte[] s = new byte[Math.max(MAX_CERT_LENGTH, len)];
		byte[] sb = new byte[lenInfo[0]];
		HexStringToByteArray(cert, s, len);
		err = GetCertInfo(len,s,flag,lenInfo,sb);
		if (err==0){
			info = new String(sb, 0, lenInfo[0]);
			errCode = 0;
			errMsg = "取证书信息--成功(0)";
		}else{
			errCode = 47;
			errMsg = "取证书信息--失败("+err+")";
		}
		return info;
	}
	
	/**
	 * Copies the range first because the native encoder takes only an array and a length.
	 */
	private String ByteToHexString(byte[] bdata, int offset, int len){
		byte[] bb = new byte[len];
		System.arraycopy(bdata,offset,bb,0,len);
		return ByteToHexString(bb,len);
	}
	private String bytesToString(byte[] bdata, int offset, int len){
		return new String(bdata, offset, len);
	}	
	private byte[] byteCopyToByte(byte[] src,int start,int len){
		byte[] des = new byte[len];
		System.arraycopy(src,start,des,0,len);
		return des;
	}	
	/**
	 * Reads info codes 9 and 1 from a built-in hex certificate, then opens the USB key and exits
	 * if that fails. It then reads certificate 2, digests, signs and verifies a text, reads
	 * certificate 1, seals the text in an envelope, opens it and closes the device.
	 */
	public static void main(String[] args)
	{
		IscJcrypt xcx=new IscJcrypt();
		String certHex = "30820490308203F9A00302010202020167300D06092A864886F70D01010505003060310B300906035504061302636E310D300B060355040A1E0456FD7A0E310D300B060355040B1E0400430041310D300B06035504081E0453174EAC3111300F06035504031E084E2D56FD56FD7A0E3111300F06035504071E0853174EAC6D776DC0301E170D3035303830313030303030305A170D3135303732373030303030305A30153113301106035504031E0A5BA18BA17BA17406545830819F300D06092A864886F70D010101050003818D0030818902818100E06D31A194E4631F30AF3B01C932CCCD3F40ADBC4562CDE570791F952E357CDDCAAC0EBA485EA811C45AF793C23ACF1AC063A15A09BDD56BD905102C79A150F1CCE9C175B9E7ADA5572201A1049F1535E5A6167E87BC948CC02FA67CB8802B45311941F15D0C693654B15495CDBFAFC519C3BB84B2352E15372A9EB33CD9B3C50203010001A38202A23082029E300B0603551D0F0404030206C030090603551D13040230003081890603551D23048181307F8014F36B038E494CD631E7F364790BBF0AFDBED49304A164A4623060310B300906035504061302636E310D300B060355040A1E0456FD7A0E310D300B060355040B1E0400430041310D300B06035504081E0453174EAC3111300F06035504031E084E2D56FD56FD7A0E3111300F06035504071E0853174EAC6D776DC082011F301D0603551D0E04160414EEBAB171D5ED26B1C676E1CEF5324CB705E9DD5930400603551D2004393037303506062B8107010102302B302906082B06010505070201161D687474703A2F2F6370732E67756F736875692E676F762E636E2F43505330410603551D1F043A30383036A034A0328630687474703A2F2F6C6461702E67756F736875692E676F762E636E3A383038382F67756F736875693030302D312E63726C303B06082B06010505070101042F302D302B06082B06010505073001861F687474703A2F2F6F6373702E67756F736875692E676F762E636E3A38383030301A060A2B06010401A943640501040C160A4341B9DCC0EDD6D0D0C43018060A2B06010401A943640502040A160831323334353637383012060A2B06010401A9436405030404160230323017060A2B06010401A9436405080409160731343036303536301D060A2B06010401A943640509040F160D303030303030303030313131313019060A2B06010401A94364050B040B16092020202020202020203012060A2B06010401A94364050C0404160230313028060A2B06010401A943640204041A1618D6D0B9FAB5E7D7D3D2B5CEF1D6A4CAE9B9DCC0EDD6D0D0C43028060A2B06010401A943640204041A1618D6D0B9FAB5E7D7D3D2B5CEF1D6A4CAE9B9DCC0EDD6D0D0C43012060A2B06010401A943640201040416023032300D06092A864886F70D0101050500038181006DAEC705FFA10032AF4CC478F529D64F3C0417AE6BE951F406FA67C3218FBA437DD25375EBA4C99E7D170C5EDE1E7B02C2A1E1881749C333106D595DE06662A4FCDEE0478462E19B7282AA4C32591953024F4F8EF9A4AE2BEB0FDBED88344287C4493D8168C7A9339E76E6B7EF9228143415FECA9243BC1A81A5F5659693AC31";
		String info = xcx.getCertInfo(certHex,9);
		System.out.println(xcx.errMsg);
		System.out.println("certInfo(9)="+info);
		String sn = xcx.getSerialnumber(certHex);
		System.out.println(xcx.errMsg);
		System.out.println("certSerialnumber="+sn);
		for (int j=0;j<1;j++){
			System.out.println("i====================="+j);
			xcx.openUsbKey("88888888");
			System.out.println(xcx.errMsg);
			if (xcx.errCode!=0) System.exit(0);
			xcx.readCert(2);
			String cert = xcx.strResult;
			String text = "";
			// Builds a 1000-character text; because 2*1000 is not 1000, every call treats it as
			// text rather than hex.
			for (int i=0;i<100;i++){
				text += "1234567890";
			}
			int textLen = text.length();
			xcx.digestData(text, textLen, "SHA1");
			System.out.println(xcx.strResult);
			System.out.println(xcx.errMsg);
			System.out.println("签名数据="+text);
			xcx.signData(text, textLen, "SHA1withRSA");
			System.out.println("签名结果="+xcx.strResult);
			xcx.verifySign(xcx.strResult, text,textLen, cert);
			System.out.println(xcx.errMsg);
			// Clearing strResult means that a failed readCert(1) passes an empty certificate to
			// envelopData instead of the previous signature.
			xcx.strResult = "";
			xcx.readCert(1);
			xcx.envelopData(xcx.strResult, text, textLen, "RC4", "SHA1withRSA",0);
			System.out.println("数字信封="+xcx.strResult);
			System.out.println(xcx.errMsg);
			xcx.unenvelopData(xcx.strResult, cert);
			System.out.println("解数字信封="+xcx.strResult);
			System.out.println(xcx.errMsg);
			xcx.closeDevice();
		}
	}
	/**
	 * Native entry points; the callers treat a return of 0 as success and use one-element int
	 * arrays as in/out lengths.
	 */
	public static native int Crypt_BinaryToString(byte[] input,int count,int flag, byte[]output,int[]outputLen);
	private native int Crypt_OpenDevice(int[] rphProv,byte[] cspName,String provName,int provMode,int flag);
	private native int Crypt_CloseDevice(int hProv);
	private native int Crypt_WriteCert(int hProv,int cType,byte[] pbCert,int lenCert);
	private native int Crypt_ReadCert(int hProv,int cType,byte[] pbCert,int[] lenCert);
	private native int Crypt_ReadPublicKey(int hProv,int pType,byte[] pbRsaRq,int[] lenRsaRq);
	private native int Crypt_GenRandom(int hProv,int lenBuffer,byte[] bfRawData);
	private native int Crypt_Encrypt(int hProv,byte[] pbRawData,int lenInBuffer,int algId,byte[] pbEncrypted,int[] lenOutBuffer,byte[] keyId,int flag);
	private native int Crypt_Decrypt(int hProv,byte[] pbEncrypted,int lenInBuffer,int algId,byte[] pbRawData,int[] lenOutBuffer,byte[] keyId,int flag);
	private native int Crypt_PublicEncrypt(int hProv,byte[] pbRawData,int lenInBuffer,int algId,byte[] pbEncrypted,int[] lenOutBuffer,byte[] pbKeyBlob,int lenKeyBlob);
	private native int Crypt_PrivateDecrypt(int hProv,byte[] pbEncrypted,int lenInBuffer,int algId,byte[] pbRawData,int[] lenOutBuffer);
	private native int Crypt_SignData(int hProv,byte[] cipher,int lenCipher,int algId,byte[] cAttr,int kId,byte[] bfSigned,int[] sgnLen);
	private native int Crypt_VerifySign(int hProv,byte[] bfSigned,int lenBuffer,int algId,int cInf,byte[] cipher,int lenCipher,byte[] cAttr,int lSgnAttr);
	private native int Crypt_VerifySignFile(int hProv,String fileName,int algId,int flag,byte[] input,int lenInBuffer,byte[] keyType,int lenKey);
	private native int Crypt_Hash(int hProv,byte[] input,int lenInBuffer,int algId,byte[] pbRawData,int[] lenOutBuffer);
	private native int Crypt_HashFile(int hProv,String fileName,int algId,byte[] pbRawData,int[] lenOutBuffer);
	private native int Crypt_GetErrorMsg(int mdProv,byte[] errMsg,int lenErrMsg);
	private native int Crypt_ClientHello(int hProv,int sId,byte []hello,int[] cmdHeaderLen);
	private native int Crypt_ServerHello(int hProv,byte []hello,int  protect_out_length,byte []pkey,int[] cmd_Header_len,byte []seed,int[]seedlen);
	private native int Crypt_ClientAuth(int hProv,byte []auth,int  len,byte []auth_out,int[] auth_out_len);
	private native int Crypt_ServerAuth(int hProv,byte []auth,int  len,byte []acc,int acc_len,byte []crypt_Out,int[] protect_out_length,byte []pkey,int[] cmd_Header_len);
	/**
	 * A second Crypt_SignData overload with no attribute buffer; signData calls the eight-argument
	 * form.
	 */
	private native int Crypt_SignData(int hProv,byte[] bfToSigned,int lenSigned,int algId,int kId,byte[] bfSigned,int[] sgnLen);
	private native int Crypt_Sign(int hProv,byte[] bfToSigned,int lenBuffer,int algId,int kId,byte[]bfSigned,int[] sgnLen);
	private native int Crypt_SignHash(int hProv,byte[] sgnFile,int lenFile,int algId,int kId,byte[]bfSigned,int[] sgnLen);
	private native int Crypt_VerifySignedData(int hProv,byte[] blob,int lenCipher,int cInf,byte[] cipher,int lenSigned,byte[] signCert,int lenCert);
	private native int Crypt_GetHashAlgId(byte[] oid,int lenOid,int [] aId);//摘要算法
	private native int Crypt_EncryptData(int hProv,byte[] input,int lenInBuffer,int algId,byte[] cAttr,int [] lAttr,byte[] pbEncrypted,int lenOutBuffer);//数据加密
	private native int Crypt_DecryptData(int hProv,byte[] input,int lenInBuffer,int algId,byte[] cAttr,int [] lAttr,byte[] pbRawData,int lenKeyBlob);
	private native int Crypt_EnvelopData(int hProv,byte[] cipher,int lenSigned,int algId,byte[] certBlob,int lenCert,int signcode,byte[] cAttr,int lSgnAttr,byte[] blob,int[] lenBlob);
	private native int Crypt_VerifyEnvelopedData(int hProv,byte[] cipher,int lenBuffer,byte[] bRawCert,int lenCert,byte[] signCert,int lenRawCert,byte[] blob,int[] lenBlob);
	private native int Crypt_Login(int hProv,String password);
	private native static int Crypt_CheckUsbKey();
	private native int Crypt_AlgNameToAlgId(String algName, int[] retAlgId);
	private native int Crypt_SignAlgIdToHashAlgId(int signAlgId, int[] retHashAlgId);
	private native int Crypt_StringToBinary(String csString, int wcLen, int nFlag, byte[] byBuffer, int[] dwBufferLen);
	private native int Crypt_GetStringType(String str);
	/**
	 * Decodes hex into bf and returns the byte count, which callers use directly as the data
	 * length.
	 */
	private native int HexStringToByteArray(String str,byte[] bf,int len);
	private native int StringToByteArray(String str,byte[] bf,int len);
	private native int GetCertInfo(int len,byte[] cert,int flag,int[] lenInfo,byte[] info);
	private native int Crypt_GetCertInfo2(byte[] bRawCert,int lenRawCert,int flag,int[] buf_len,byte[] buf,int[] lenSignCert);
	private native static int HexStringToByte(String param,byte[] date);
	private native static int Time_StrToByte(String param,byte[] date);
	private native static String Time_ByteToStr(byte[] date);
	private native static String ByteToHexString(byte[] date,int len);
	private native static int toByteArrayLen(String param,byte []stream,int len);
}
