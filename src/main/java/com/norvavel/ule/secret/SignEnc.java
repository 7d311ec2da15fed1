package com.norvavel.ule.secret;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 签名工具
 * <p>
 * sign = lower-case hex of HMAC-SHA1(key, content), both taken as UTF-8 bytes. Plain Java (no
 * Android class), so the server side can check a signature with the same method.
 */
public class SignEnc {

	private static final String ALGORITHM = "HmacSHA1";

	/**
	 * @param content
	 *        待签名内容 (used as is)
	 * @param key
	 *        密钥 (app secret)
	 * @return 签名 (40 hex chars)
	 * @throws SignEncException
	 *         key or content missing, or the algorithm is not available
	 */
	public static String sign(String content, String key) throws SignEncException {
		if (key == null || key.length() == 0)
			throw new SignEncException("sign key is empty");
		if (content == null)
			throw new SignEncException("sign content is null");
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), ALGORITHM));
			byte[] digest = mac.doFinal(content.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (GeneralSecurityException e) {
			throw new SignEncException(e);
		} catch (UnsupportedEncodingException e) {
			throw new SignEncException(e);
		}
	}
}
