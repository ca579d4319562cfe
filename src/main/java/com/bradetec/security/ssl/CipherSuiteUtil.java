/*
 * Translates cipher suite names between a mixed-case naming scheme and the upper-case SSL_ names
 * used by JSSE, and hands out fixed lists of names. When the class loads, the static block fills
 * two lookup tables from parallel arrays and derives the full list of mapped mixed-case names from
 * them. After that the tables are only read, by the two lookup methods, while the three list
 * getters return copies so callers cannot alter the shared arrays.
 */
package com.bradetec.security.ssl;

import java.util.Arrays;
import java.util.Hashtable;

public class CipherSuiteUtil
{

    /**
     * Parallel to RSA2JSSECipherSuites1: the loop in the static block runs over this array's
     * length, so the other array must be at least as long, or class loading fails with an index
     * error.
     */
    private final static String[] RSACipherSuites1 =
    {
        "DHE_DSS_Export_With_DES_40_CBC_SHA", 
        "DHE_DSS_With_3DES_EDE_CBC_SHA", 
        "DHE_DSS_With_DES_CBC_SHA", 
        "DHE_RSA_Export_With_DES_40_CBC_SHA", 
        "DHE_RSA_With_3DES_EDE_CBC_SHA", 
        "DHE_RSA_With_DES_CBC_SHA", 
        "DH_DSS_Export_With_DES_40_CBC_SHA", 
        "DH_DSS_With_3DES_EDE_CBC_SHA", 
        "DH_DSS_With_DES_CBC_SHA", 
        "DH_RSA_Export_With_DES_40_CBC_SHA", 
        "DH_RSA_With_3DES_EDE_CBC_SHA", 
        "DH_RSA_With_DES_CBC_SHA", 
        "DH_Anon_Export_With_DES_40_CBC_SHA"
    };

    /**
     * Not entered in either table; it is only handed out by getJSSECipherSuites.
     */
    private final static String[] JSSECipherSuites = 
    {
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 
        "TLS_RSA_WITH_AES_256_CBC_SHA256", 
        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 
        "TLS_RSA_WITH_AES_256_CBC_SHA", 
        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 
        "TLS_RSA_WITH_AES_128_CBC_SHA256", 
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 
        "TLS_RSA_WITH_AES_128_CBC_SHA", 
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 
        "TLS_RSA_WITH_AES_256_GCM_SHA384", 
        "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", 
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 
        "TLS_RSA_WITH_AES_128_GCM_SHA256", 
        "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 
        "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", 
        "SSL_RSA_WITH_3DES_EDE_CBC_SHA", 
        "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA"
    };

    private final static String[] RSA2JSSECipherSuites1 =
    {
        "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", 
        "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 
        "SSL_DHE_DSS_WITH_DES_CBC_SHA", 
        "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", 
        "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 
        "SSL_DHE_RSA_WITH_DES_CBC_SHA", 
        "SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA", 
        "SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA", 
        "SSL_DH_DSS_WITH_DES_CBC_SHA", 
        "SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA", 
        "SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA", 
        "SSL_DH_RSA_WITH_DES_CBC_SHA", 
        "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA"
    };

    private final static String[] RSACipherSuites2 =
    {
        "RSA_With_3DES_EDE_CBC_MD5", 
        "RSA_With_DES_CBC_MD5"
    };
    
    private final static String[] RSA2JSSECipherSuites2 =
    {
        "SSL_RSA_WITH_3DES_EDE_CBC_SHA", 
        "SSL_RSA_WITH_DES_CBC_SHA"
    };

    /**
     * Kept out of both tables, so looking up any of these names returns null.
     */
    private final static String[] unsupportedRSACipherSuites =
    {
        "DH_DSS_With_AES_128_CBC_SHA", 
        "DH_DSS_With_AES_256_CBC_SHA", 
        "DH_RSA_With_AES_128_CBC_SHA", 
        "DH_RSA_With_AES_256_CBC_SHA", 
        "Null_With_Null_Null", 
        "RSA_With_RC2_CBC_MD5"
    };

    /**
     * Both tables are filled once in the static block and only read afterwards, each key mapping
     * to exactly one name.
     */
    private static Hashtable RSA2JSSETable = new Hashtable();
    private static Hashtable JSSE2RSATable = new Hashtable();
    private static String[] AllRSACipherSuites;
    
    static
    {
    	//initialize the RSA <-> JSSE tables
    	for(int i=0; i< RSACipherSuites1.length; i++)
    	{
    		// Index i pairs RSACipherSuites1 with RSA2JSSECipherSuites1 by position: the same
    		// key exchange, cipher and hash under the two naming schemes.
    		RSA2JSSETable.put(RSACipherSuites1[i], RSA2JSSECipherSuites1[i]);
    		JSSE2RSATable.put(RSA2JSSECipherSuites1[i],RSACipherSuites1[i]);
    	}
    	
		// These two pairs are added in one direction only, so looking up
		// "SSL_RSA_WITH_DES_CBC_SHA" in JSSE2RSATable yields null.
		for(int j=0; j< RSACipherSuites2.length; j++)
		{
		    RSA2JSSETable.put(RSACipherSuites2[j], RSA2JSSECipherSuites2[j]);
		}
        // Runs after both loops, giving 13 + 2 = 15 names in the Hashtable's key order, not the
        // order of the source arrays.
        AllRSACipherSuites = (String[]) RSA2JSSETable.keySet().toArray(new String[0]);

    }
    
    
	public static String getRSACipherSuiteFromJSSE(String jsse)
	{
		// Returns null for any name not in the table, such as the TLS suites of JSSECipherSuites.
		return (String)JSSE2RSATable.get(jsse);
	}
	public static String getJSSECipherSuiteFromRSA(String rsa)
	{
		// Yields null for names outside the two mixed-case source arrays, such as those in
		// unsupportedRSACipherSuites.
		return (String)RSA2JSSETable.get(rsa);
	}

	public static String[] getRSACipherSuites()
	{
        // A fresh copy on each call, so a caller changing its array leaves later results
        // unchanged.
        return Arrays.copyOf(AllRSACipherSuites, AllRSACipherSuites.length);
	}
	
	public static String[] getJSSECipherSuites()
	{
        return Arrays.copyOf(JSSECipherSuites, JSSECipherSuites.length);
	}
	
	public static String[] getUnsupportedRSACipherSuites()
	{
        return Arrays.copyOf(unsupportedRSACipherSuites, unsupportedRSACipherSuites.length);
	}

}
