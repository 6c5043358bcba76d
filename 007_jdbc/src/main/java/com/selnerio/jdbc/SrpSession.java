/*
 * Computes the client side of a password-based key agreement from the server's response parameter,
 * the user name and the password. The constructor does all the work: it picks a parameter set by
 * group number, derives the client's public value, a password hash, a scrambling hash and a shared
 * value. It then hashes these into a session key and a client proof, all with SHA-256. Afterwards
 * getSessionKey returns the key and writeProof writes the proof and public value into an outgoing
 * buffer.
 */
package com.selnerio.jdbc;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

final class SrpSession {
    /**
     * One shared random source for all private exponents.
     */
    private static final SecureRandom secureRandom = new SecureRandom();
    /**
     * These tables are indexed by group; index 1 has a zero size, null numbers and an empty salt,
     * so that group is always refused.
     */
    private static final int keySizes[];
    private static final BigInteger moduli[];
    private static final BigInteger generators[];
    private static final BigInteger multipliers[];
    private static final byte salts[][];
    /**
     * Values of the chosen group; ephemeral is the client's public value that writeProof sends.
     */
    private BigInteger modulus, generator, multiplier, ephemeral;
    /**
     * Reused for every hash and reset before each; the checked exception from getInstance is
     * covered by the constructor's throws clause.
     */
    private MessageDigest digest = MessageDigest.getInstance("SHA-256");
    private byte[] sessionKey;
    private byte[] proof;
    private int keyBits;

    /**
     * Hashes the unsigned big-endian bytes of n, left-padded with zeros to size bytes, dropping
     * the sign byte that toByteArray may add. For example 0x80 with size 4 hashes 00 00 00 80;
     * with size 0 no padding is added and only the sign byte is removed.
     */
    private void updateDigestPadded (BigInteger n, int size) {
        byte[] b = n.toByteArray();
        if (b.length == size) digest.update(b);
        else {
            boolean leadingZero = b[0] == 0;
            int length = b.length - (leadingZero ? 1 : 0);
            for (int i=0 ; i<size-length ; i++) digest.update((byte)0);
            digest.update(b, leadingZero ? 1 : 0, length);
        }
    }

    SrpSession (byte[] rspParam, int start, int length,
                byte[] username, byte[] password) throws Exception {
        // The layout is three zero bytes, a group byte, an 8-byte salt and the server key in the
        // remaining length-12 bytes, so fewer than 12 bytes cannot hold it.
        if (length < 12) throw new Exception("Illegal argument");

        // Group byte 1 maps to index 0, bytes 3 and 4 both to index 2; byte 2 gives index 1, which
        // passes the range check but is refused below because its modulus is null.
        int group = (rspParam[start+3] & 0xFF) - 1;
        if (group == 3) group = 2;

        if (group < 0 || group >= 3 || rspParam[start] != 0 || rspParam[start+1] != 0 || rspParam[start+2] != 0)
            throw new Exception("Illegal algorithm");
        modulus = moduli[group];
        generator = generators[group];
        multiplier = multipliers[group];
        keyBits = keySizes[group];

        if (modulus == null) throw new Exception("Illegal algorithm");
        byte[] salt = new byte[8];
        System.arraycopy(rspParam, start+4, salt, 0, 8);
        // For example, length 140 leaves a 128-byte server key.
        byte[] serverKeyBytes = new byte[length-12];
        System.arraycopy(rspParam, start+4+8, serverKeyBytes, 0, length-12);
        BigInteger serverKey = new BigInteger(1, serverKeyBytes);
        // A server value that is a multiple of the modulus is refused.
        if (serverKey.mod(modulus).signum() == 0) throw new Exception("Login denied");

        // random private exponent of the client
        BigInteger clientSecret = new BigInteger(256, secureRandom);

        // Client public value: multiplier raised to the secret, reduced mod the modulus.
        ephemeral = multiplier.modPow(clientSecret, modulus);

        digest.reset();
        digest.update(salt);
        digest.update(username);
        digest.update((byte)0);
        digest.update(password);
        digest.update((byte)0);
        // Password hash x is SHA-256 over salt, username, a zero byte, password and a zero byte.
        byte[] digestBytes = digest.digest();
        BigInteger iKey = new BigInteger(1, digestBytes);

        digest.reset();
        // Both public values are padded to the group width before hashing into u: 128 bytes for
        // 1024 bits, 256 for 2048.
        updateDigestPadded(ephemeral, keyBits/8);
        updateDigestPadded(serverKey, keyBits/8);
        byte[] u = digest.digest();

        BigInteger B_BI = serverKey;
        BigInteger k_BI = generator;
        BigInteger x_BI = iKey;
        BigInteger u_BI = new BigInteger(1, u);
        BigInteger N_BI = modulus;
        // Shared value K = (B - generator * multiplier^x mod N)^(secret + u*x) mod N; modPow
        // returns a non-negative result even when the base difference is negative.
        BigInteger Kbase_BI = B_BI.subtract(k_BI.multiply(multiplier.modPow(x_BI, N_BI)));
        BigInteger Kexp_BI = clientSecret.add(u_BI.multiply(x_BI));
        BigInteger K_BI = Kbase_BI.modPow(Kexp_BI, N_BI);

        digest.reset();
        // Size 0 hashes K in its minimal unsigned form, without padding.
        updateDigestPadded(K_BI, 0);
        sessionKey = digest.digest();

        digest.reset();
        // digest(byte[]) feeds the argument and finishes, so digestBytes becomes the SHA-256 of
        // the username alone.
        digestBytes = digest.digest(username);
        digest.reset();
        // The proof is the SHA-256 of the group salt, the username hash, the salt, both padded
        // public values and the session key, in that order.
        digest.update(SrpSession.salts[group]);
        digest.update(digestBytes);
        digest.update(salt);
        updateDigestPadded(ephemeral, keyBits/8);
        updateDigestPadded(serverKey, keyBits/8);
        proof = digest.digest(sessionKey);

        // the expected server proof is computed but not kept
        digest.reset();
        updateDigestPadded(ephemeral, keyBits/8);
        digest.update(proof);
        digest.digest(sessionKey);
    }

    final byte[] getSessionKey () {
        return sessionKey;
    }

    final int writeProof (byte[] buf, int offset) {
        // Writes the 32-byte proof and then the public value without its sign byte; buf needs room
        // for both. For a 1024-bit value with its top bit set, toByteArray gives 129 bytes, 128
        // are written and 160 is returned.
        System.arraycopy(proof, 0, buf, offset, 32);

        int leadingZero = 0;
        byte[] eph = ephemeral.toByteArray();
        if (eph[0] == 0) leadingZero = 1;
        System.arraycopy(eph, leadingZero, buf, offset+32, eph.length-leadingZero);
        return 32+eph.length-leadingZero;
    }

    static {
        // Each table below has one entry per group index 0 to 2, in the same order as keySizes.
        keySizes = new int[] { 1024, 0, 2048 };
        moduli = new BigInteger[] {
            new BigInteger(1, new byte[] {
                (byte)0xee, (byte)0xaf, (byte)0x0a, (byte)0xb9,
                (byte)0xad, (byte)0xb3, (byte)0x8d, (byte)0xd6,
                (byte)0x9c, (byte)0x33, (byte)0xf8, (byte)0x0a,
                (byte)0xfa, (byte)0x8f, (byte)0xc5, (byte)0xe8,
                (byte)0x60, (byte)0x72, (byte)0x61, (byte)0x87,
                (byte)0x75, (byte)0xff, (byte)0x3c, (byte)0x0b,
                (byte)0x9e, (byte)0xa2, (byte)0x31, (byte)0x4c,
                (byte)0x9c, (byte)0x25, (byte)0x65, (byte)0x76,
                (byte)0xd6, (byte)0x74, (byte)0xdf, (byte)0x74,
                (byte)0x96, (byte)0xea, (byte)0x81, (byte)0xd3,
                (byte)0x38, (byte)0x3b, (byte)0x48, (byte)0x13,
                (byte)0xd6, (byte)0x92, (byte)0xc6, (byte)0xe0,
                (byte)0xe0, (byte)0xd5, (byte)0xd8, (byte)0xe2,
                (byte)0x50, (byte)0xb9, (byte)0x8b, (byte)0xe4,
                (byte)0x8e, (byte)0x49, (byte)0x5c, (byte)0x1d,
                (byte)0x60, (byte)0x89, (byte)0xda, (byte)0xd1,
                (byte)0x5d, (byte)0xc7, (byte)0xd7, (byte)0xb4,
                (byte)0x61, (byte)0x54, (byte)0xd6, (byte)0xb6,
                (byte)0xce, (byte)0x8e, (byte)0xf4, (byte)0xad,
                (byte)0x69, (byte)0xb1, (byte)0x5d, (byte)0x49,
                (byte)0x82, (byte)0x55, (byte)0x9b, (byte)0x29,
                (byte)0x7b, (byte)0xcf, (byte)0x18, (byte)0x85,
                (byte)0xc5, (byte)0x29, (byte)0xf5, (byte)0x66,
                (byte)0x66, (byte)0x0e, (byte)0x57, (byte)0xec,
                (byte)0x68, (byte)0xed, (byte)0xbc, (byte)0x3c,
                (byte)0x05, (byte)0x72, (byte)0x6c, (byte)0xc0,
                (byte)0x2f, (byte)0xd4, (byte)0xcb, (byte)0xf4,
                (byte)0x97, (byte)0x6e, (byte)0xaa, (byte)0x9a,
                (byte)0xfd, (byte)0x51, (byte)0x38, (byte)0xfe,
                (byte)0x83, (byte)0x76, (byte)0x43, (byte)0x5b,
                (byte)0x9f, (byte)0xc6, (byte)0x1d, (byte)0x2f,
                (byte)0xc0, (byte)0xeb, (byte)0x06, (byte)0xe3,
            }),
            null,
            new BigInteger(1, new byte[] {
                (byte)0xac, (byte)0x6b, (byte)0xdb, (byte)0x41,
                (byte)0x32, (byte)0x4a, (byte)0x9a, (byte)0x9b,
                (byte)0xf1, (byte)0x66, (byte)0xde, (byte)0x5e,
                (byte)0x13, (byte)0x89, (byte)0x58, (byte)0x2f,
                (byte)0xaf, (byte)0x72, (byte)0xb6, (byte)0x65,
                (byte)0x19, (byte)0x87, (byte)0xee, (byte)0x07,
                (byte)0xfc, (byte)0x31, (byte)0x92, (byte)0x94,
                (byte)0x3d, (byte)0xb5, (byte)0x60, (byte)0x50,
                (byte)0xa3, (byte)0x73, (byte)0x29, (byte)0xcb,
                (byte)0xb4, (byte)0xa0, (byte)0x99, (byte)0xed,
                (byte)0x81, (byte)0x93, (byte)0xe0, (byte)0x75,
                (byte)0x77, (byte)0x67, (byte)0xa1, (byte)0x3d,
                (byte)0xd5, (byte)0x23, (byte)0x12, (byte)0xab,
                (byte)0x4b, (byte)0x03, (byte)0x31, (byte)0x0d,
                (byte)0xcd, (byte)0x7f, (byte)0x48, (byte)0xa9,
                (byte)0xda, (byte)0x04, (byte)0xfd, (byte)0x50,
                (byte)0xe8, (byte)0x08, (byte)0x39, (byte)0x69,
                (byte)0xed, (byte)0xb7, (byte)0x67, (byte)0xb0,
                (byte)0xcf, (byte)0x60, (byte)0x95, (byte)0x17,
                (byte)0x9a, (byte)0x16, (byte)0x3a, (byte)0xb3,
                (byte)0x66, (byte)0x1a, (byte)0x05, (byte)0xfb,
                (byte)0xd5, (byte)0xfa, (byte)0xaa, (byte)0xe8,
                (byte)0x29, (byte)0x18, (byte)0xa9, (byte)0x96,
                (byte)0x2f, (byte)0x0b, (byte)0x93, (byte)0xb8,
                (byte)0x55, (byte)0xf9, (byte)0x79, (byte)0x93,
                (byte)0xec, (byte)0x97, (byte)0x5e, (byte)0xea,
                (byte)0xa8, (byte)0x0d, (byte)0x74, (byte)0x0a,
                (byte)0xdb, (byte)0xf4, (byte)0xff, (byte)0x74,
                (byte)0x73, (byte)0x59, (byte)0xd0, (byte)0x41,
                (byte)0xd5, (byte)0xc3, (byte)0x3e, (byte)0xa7,
                (byte)0x1d, (byte)0x28, (byte)0x1e, (byte)0x44,
                (byte)0x6b, (byte)0x14, (byte)0x77, (byte)0x3b,
                (byte)0xca, (byte)0x97, (byte)0xb4, (byte)0x3a,
                (byte)0x23, (byte)0xfb, (byte)0x80, (byte)0x16,
                (byte)0x76, (byte)0xbd, (byte)0x20, (byte)0x7a,
                (byte)0x43, (byte)0x6c, (byte)0x64, (byte)0x81,
                (byte)0xf1, (byte)0xd2, (byte)0xb9, (byte)0x07,
                (byte)0x87, (byte)0x17, (byte)0x46, (byte)0x1a,
                (byte)0x5b, (byte)0x9d, (byte)0x32, (byte)0xe6,
                (byte)0x88, (byte)0xf8, (byte)0x77, (byte)0x48,
                (byte)0x54, (byte)0x45, (byte)0x23, (byte)0xb5,
                (byte)0x24, (byte)0xb0, (byte)0xd5, (byte)0x7d,
                (byte)0x5e, (byte)0xa7, (byte)0x7a, (byte)0x27,
                (byte)0x75, (byte)0xd2, (byte)0xec, (byte)0xfa,
                (byte)0x03, (byte)0x2c, (byte)0xfb, (byte)0xdb,
                (byte)0xf5, (byte)0x2f, (byte)0xb3, (byte)0x78,
                (byte)0x61, (byte)0x60, (byte)0x27, (byte)0x90,
                (byte)0x04, (byte)0xe5, (byte)0x7a, (byte)0xe6,
                (byte)0xaf, (byte)0x87, (byte)0x4e, (byte)0x73,
                (byte)0x03, (byte)0xce, (byte)0x53, (byte)0x29,
                (byte)0x9c, (byte)0xcc, (byte)0x04, (byte)0x1c,
                (byte)0x7b, (byte)0xc3, (byte)0x08, (byte)0xd8,
                (byte)0x2a, (byte)0x56, (byte)0x98, (byte)0xf3,
                (byte)0xa8, (byte)0xd0, (byte)0xc3, (byte)0x82,
                (byte)0x71, (byte)0xae, (byte)0x35, (byte)0xf8,
                (byte)0xe9, (byte)0xdb, (byte)0xfb, (byte)0xb6,
                (byte)0x94, (byte)0xb5, (byte)0xc8, (byte)0x03,
                (byte)0xd8, (byte)0x9f, (byte)0x7a, (byte)0xe4,
                (byte)0x35, (byte)0xde, (byte)0x23, (byte)0x6d,
                (byte)0x52, (byte)0x5f, (byte)0x54, (byte)0x75,
                (byte)0x9b, (byte)0x65, (byte)0xe3, (byte)0x72,
                (byte)0xfc, (byte)0xd6, (byte)0x8e, (byte)0xf2,
                (byte)0x0f, (byte)0xa7, (byte)0x11, (byte)0x1f,
                (byte)0x9e, (byte)0x4a, (byte)0xff, (byte)0x73,
            }),
        };
        generators = new BigInteger[] {
            new BigInteger(1, new byte[] {
                (byte)0x75, (byte)0x56, (byte)0xaa, (byte)0x04,
                (byte)0x5a, (byte)0xef, (byte)0x2c, (byte)0xdd,
                (byte)0x07, (byte)0xab, (byte)0xaf, (byte)0x0f,
                (byte)0x66, (byte)0x5c, (byte)0x3e, (byte)0x81,
                (byte)0x89, (byte)0x13, (byte)0x18, (byte)0x6f,
            }),
            null,
            new BigInteger(1, new byte[] {
                (byte)0xa5, (byte)0x63, (byte)0x03, (byte)0xf3,
                (byte)0x2c, (byte)0x60, (byte)0xe5, (byte)0x99,
                (byte)0xe8, (byte)0x2c, (byte)0x39, (byte)0x6f,
                (byte)0x0d, (byte)0x57, (byte)0xf1, (byte)0xb3,
                (byte)0x44, (byte)0xa7, (byte)0x31, (byte)0x3c,
            }),
        };
        multipliers = new BigInteger[] {
            new BigInteger("2"),
            null,
            new BigInteger("2"),
        };
        salts = new byte[][] {
            {
                (byte)0xa2, (byte)0xb4, (byte)0x7c, (byte)0x5c,
                (byte)0x98, (byte)0xbe, (byte)0xd5, (byte)0x85,
                (byte)0xa0, (byte)0x44, (byte)0x70, (byte)0x37,
                (byte)0x11, (byte)0xed, (byte)0x7d, (byte)0x3e,
                (byte)0x85, (byte)0xb7, (byte)0xa8, (byte)0xb7,
            },
            new byte[0],
            {
                (byte)0x4d, (byte)0x4c, (byte)0x91, (byte)0x19,
                (byte)0x74, (byte)0xba, (byte)0xa4, (byte)0x43,
                (byte)0x81, (byte)0x62, (byte)0x45, (byte)0x5a,
                (byte)0xd0, (byte)0x56, (byte)0xe7, (byte)0x6c,
                (byte)0xcb, (byte)0xda, (byte)0x35, (byte)0x1e,
            },
        };
    }
}
