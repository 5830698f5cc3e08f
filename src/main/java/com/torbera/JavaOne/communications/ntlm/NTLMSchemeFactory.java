package com.torbera.JavaOne.communications.ntlm;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

/**
 * NTLM for INTEGRATED authentication: each instance is the NTLM scheme of the HTTP client,
 * with its own NTLM engine (type 1/2/3 messages, NTLMv2 responses).
 */
public class NTLMSchemeFactory implements AuthSchemeFactory
{
	public NTLMSchemeFactory()
	{
	}

	@Override
	public AuthScheme newInstance(HttpParams params)
	{
		return new NTLMScheme();
	}
}
