package com.dalretec.msso.cert;

import com.dalretec.msso.context.MssoException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * Certificate helpers.
 */
public final class CertUtils {
    private CertUtils() {
    }

    /**
     * Decodes a PEM (or DER) encoded chain of X.509 certificates.
     */
    public static X509Certificate[] decodeCertificateChain(byte[] pem) {
        try {
            Collection<? extends java.security.cert.Certificate> certs =
                    CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(pem));
            return certs.toArray(new X509Certificate[0]);
        } catch (CertificateException e) {
            throw new MssoException("Unable to decode certificate chain: " + e.getMessage(), e);
        }
    }
}
