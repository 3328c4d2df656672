package unnamed;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.net.ssl.SSLContext;

/**
 * Holds either a self-signed RSA identity for ADB over TLS (file, private key, public key, certificate)
 * or a twisted Edwards curve point in extended coordinates (X, Y, Z, T).
 */
public final class SelfSignedKey {

	public final Object fileOrX;
	public final Serializable keyOrY;
	public final Serializable publicKeyOrZ;
	public final Serializable certificateOrT;

	/** Derives the public key and builds a minimal self-signed X.509 v3 certificate (CN=00) signed with SHA256withRSA. */
	public SelfSignedKey(File file, RSAPrivateCrtKey rsaPrivateCrtKey) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException, InvalidKeySpecException {
		fileOrX = file;
		keyOrY = rsaPrivateCrtKey;
		BigInteger modulus = rsaPrivateCrtKey.getModulus();
		BigInteger publicExponent = rsaPrivateCrtKey.getPublicExponent();
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
		publicKeyOrZ = (RSAPublicKey) publicKey;
		byte[] sha256WithRSAEncryptionOid = CommonUtils.encodeOid("1.2.840.113549.1.1.11");
		byte[] signatureAlgorithm = CommonUtils.encodeSequence(sha256WithRSAEncryptionOid, CommonUtils.asn1Null);
		byte[] commonNameOid = CommonUtils.encodeOid("2.5.4.3");
		byte[] commonNameValue = CommonUtils.encodeTlv(12, "00".getBytes(Charsets.DEFAULT));
		byte[] commonName = CommonUtils.encodeSequence(commonNameOid, commonNameValue);
		byte[] set = CommonUtils.encodeTlv(49, ArrayUtils.concat(new byte[0], commonName));
		byte[] subjectName = CommonUtils.encodeSequence(set);
		byte[] versionEntry = CommonUtils.encodeTlv(160, CommonUtils.encodeTlv(2, BigInteger.valueOf(2L).toByteArray()));
		byte[] serialEntry = CommonUtils.encodeTlv(2, BigInteger.ONE.toByteArray());
		byte[] notBefore = CommonUtils.encodeTlv(23, "700101000000Z".getBytes(Charsets.DEFAULT));
		byte[] notAfter = CommonUtils.encodeTlv(23, "490101000000Z".getBytes(Charsets.DEFAULT));
		byte[] validityEntry = CommonUtils.encodeSequence(notBefore, notAfter);
		byte[] subjectPublicKeyInfo = publicKey.getEncoded();
		byte[] tbsCertificate = CommonUtils.encodeSequence(versionEntry, serialEntry, signatureAlgorithm, subjectName, validityEntry, subjectName, subjectPublicKeyInfo);
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(rsaPrivateCrtKey);
		signer.update(tbsCertificate);
		byte[] signature = signer.sign();
		byte[] bitstring = CommonUtils.encodeTlv(3, ArrayUtils.concat(new byte[]{0}, signature));
		byte[] x509 = CommonUtils.encodeSequence(tbsCertificate, signatureAlgorithm, bitstring);
		Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(x509));
		certificateOrT = (X509Certificate) cert;
	}

	/** Encodes the public key in ADB's Base64 RSA key format, followed by " user" and a terminating NUL. */
	public byte[] buildAuthPacket(String user) {
		BigInteger r32 = BigInteger.ONE.shiftLeft(32);
		RSAPublicKey rSAPublicKey = (RSAPublicKey) publicKeyOrZ;
		BigInteger modulus = rSAPublicKey.getModulus();
		BigInteger modPow = BigInteger.ONE.shiftLeft(2048).modPow(BigInteger.valueOf(2L), modulus);
		int negate = modulus.mod(r32).modInverse(r32).negate().intValue();
		ByteBuffer order = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
		order.putInt(64);
		order.putInt(negate);
		order.put(Curve25519Math.toFixedBytes(modulus, 256));
		order.put(Curve25519Math.toFixedBytes(modPow, 256));
		order.putInt(rSAPublicKey.getPublicExponent().intValue());
		return ArrayUtils.concat(Base64.encode(order.array(), 2), (" " + user + "\u0000").getBytes(Charsets.DEFAULT));
	}

	/** Compresses the point to 32 bytes: the affine y with the low bit of the affine x in the top bit. */
	public byte[] encodeKey() {
		BigInteger z = (BigInteger) publicKeyOrZ;
		BigInteger prime = Curve25519Math.fieldPrime;
		BigInteger zInverse = z.modInverse(prime);
		BigInteger x = ((BigInteger) fileOrX).multiply(zInverse).mod(prime);
		BigInteger y = ((BigInteger) keyOrY).multiply(zInverse).mod(prime);
		byte[] fixedBytes = Curve25519Math.toFixedBytes(y, 32);
		if (x.testBit(0)) {
			fixedBytes[31] = (byte) (fixedBytes[31] | 128);
		}
		return fixedBytes;
	}

	/** Adds two points in extended twisted Edwards coordinates. */
	public SelfSignedKey add(SelfSignedKey other) {
		BigInteger y1 = (BigInteger) keyOrY;
		BigInteger x1 = (BigInteger) fileOrX;
		BigInteger y1MinusX1 = y1.subtract(x1);
		BigInteger y2 = (BigInteger) other.keyOrY;
		BigInteger x2 = (BigInteger) other.fileOrX;
		BigInteger y2MinusX2 = y2.subtract(x2);
		BigInteger prime = Curve25519Math.fieldPrime;
		BigInteger termA = y1MinusX1.multiply(y2MinusX2).mod(prime);
		BigInteger y1PlusX1 = y1.add(x1);
		BigInteger y2PlusX2 = y2.add(x2);
		BigInteger termB = y1PlusX1.multiply(y2PlusX2).mod(prime);
		BigInteger termC = ((BigInteger) certificateOrT).multiply(Curve25519Math.twoD).multiply((BigInteger) other.certificateOrT).mod(prime);
		BigInteger termD = ((BigInteger) publicKeyOrZ).shiftLeft(1).multiply((BigInteger) other.publicKeyOrZ).mod(prime);
		BigInteger termE = termB.subtract(termA);
		BigInteger termF = termD.subtract(termC);
		BigInteger termG = termD.add(termC);
		BigInteger termH = termB.add(termA);
		return new SelfSignedKey(termE.multiply(termF).mod(prime),
				termG.multiply(termH).mod(prime),
				termF.multiply(termG).mod(prime),
				termE.multiply(termH).mod(prime));
	}

	/** TLS 1.3 context that presents this identity. */
	public SSLContext createSslContext() throws KeyManagementException, NoSuchAlgorithmException {
		AdbKeyManager keyManager = new AdbKeyManager(this);
		TrustAllManager[] trustManager = new TrustAllManager[]{new TrustAllManager()};
		SSLContext context = SSLContext.getInstance("TLSv1.3");
		context.init(new AdbKeyManager[]{keyManager}, trustManager, new SecureRandom());
		return context;
	}

	/** Scalar multiplication by double-and-add, most significant bit first. */
	public SelfSignedKey multiply(BigInteger scalar) {
		SelfSignedKey result = Curve25519Math.identity;
		int bitLength = scalar.bitLength() - 1;
		while (-1 < bitLength) {
			result = result.add(result);
			if (scalar.testBit(bitLength)) {
				result = result.add(this);
			}
			bitLength--;
		}
		return result;
	}

	public SelfSignedKey(BigInteger x, BigInteger y, BigInteger z, BigInteger t) {
		fileOrX = x;
		keyOrY = y;
		publicKeyOrZ = z;
		certificateOrT = t;
	}
}
