package com.dalretec.msso.security;

/**
 * A store of named byte values (keys), as the platform key store offers it.
 */
public interface KeyStore {
    boolean isUnlocked();

    boolean contains(String alias);

    boolean delete(String alias);

    boolean put(String alias, byte[] value);

    byte[] get(String alias);

    /**
     * @return the result code of the last operation (1 = no error).
     */
    int getLastError();

    /**
     * @return the aliases that start with the prefix.
     */
    String[] saw(String prefix);
}
