/*
 * Derives one key per password at construction and reuses it; en prepends a fresh random 12-byte
 * IV to each ciphertext and de splits it off again.
 */
package jaldefen;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** 对称加密：AES/GCM，密钥由共享密码经 PBKDF2 导出；密文为 Base64，不含分隔符，密钥不同则解不开 */
class Sec {

	SecretKeySpec key;

	Sec(String passwd) throws Exception {
		// Fixed salt and iteration count, so both ends get the same 256-bit key from the same
		// password.
		PBEKeySpec spec = new PBEKeySpec(passwd.toCharArray(), "jaldefen".getBytes(), 100000, 256);
		key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
	}

	Cipher cipher(int mode, byte[] iv) throws Exception {
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, key, new GCMParameterSpec(128, iv, 0, 12));
		return c;
	}

	String en(String s) throws Exception {
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		byte[] e = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(s.getBytes("UTF-8"));
		// e.g. 5 UTF-8 bytes become 12 IV + 5 + 16 tag = 33 bytes before Base64.
		byte[] ive = Arrays.copyOf(iv, 12 + e.length);
		System.arraycopy(e, 0, ive, 12, e.length);
		return Base64.getEncoder().encodeToString(ive);
	}

	String de(String s) throws Exception {
		byte[] ive = Base64.getDecoder().decode(s);
		// A wrong key or altered text makes doFinal throw AEADBadTagException.
		return new String(cipher(Cipher.DECRYPT_MODE, ive).doFinal(ive, 12, ive.length - 12), "UTF-8");
	}
}
