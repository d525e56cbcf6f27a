/* Stand-in for the maker's security library: AES ciphertext with the IV it was made with. */
package org.jalrenor.security.crypto;

import javax.crypto.spec.IvParameterSpec;

public class AesEncryptData {

    private final IvParameterSpec initVector;
    private final byte[] encryptedData;

    public AesEncryptData(IvParameterSpec initVector, byte[] encryptedData) {
        this.initVector = initVector;
        this.encryptedData = encryptedData;
    }

    public IvParameterSpec getInitVector() {
        return initVector;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }
}
