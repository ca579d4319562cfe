package com.bradetec.security.ssl;

import static org.junit.Assert.*;

import org.junit.Test;

public class CipherSuiteUtilTest
{
    @Test
    public void mapsNamesBothWays()
    {
        // each legacy name maps to the suite with the same key exchange, cipher and hash
        assertEquals("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
            CipherSuiteUtil.getJSSECipherSuiteFromRSA("DHE_DSS_With_3DES_EDE_CBC_SHA"));
        // The reverse lookup gives the legacy name; a suite with no legacy name gives null.
        assertEquals("DH_Anon_Export_With_DES_40_CBC_SHA",
            CipherSuiteUtil.getRSACipherSuiteFromJSSE("SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA"));
        assertNull(CipherSuiteUtil.getRSACipherSuiteFromJSSE("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"));
        // the second table maps one way only
        assertEquals("SSL_RSA_WITH_DES_CBC_SHA", CipherSuiteUtil.getJSSECipherSuiteFromRSA("RSA_With_DES_CBC_MD5"));
        // A suite reached only through the one-way table has no reverse mapping.
        assertNull(CipherSuiteUtil.getRSACipherSuiteFromJSSE("SSL_RSA_WITH_DES_CBC_SHA"));
        assertNull(CipherSuiteUtil.getRSACipherSuiteFromJSSE("TLS_RSA_WITH_AES_256_GCM_SHA384"));
        assertNull(CipherSuiteUtil.getJSSECipherSuiteFromRSA("Null_With_Null_Null"));
        // Counts the legacy names returned, so adding or removing one changes this number.
        assertEquals(15, CipherSuiteUtil.getRSACipherSuites().length);
    }
}
