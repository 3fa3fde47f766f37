/*
 * Reads XML into objects annotated for Simple, building a Persister with the strategy given at
 * construction on every read.
 */
package com.beardedhen.common.remote.serialiser;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;

import java.io.InputStream;

/**
 * Reads Simple XML annotated objects with the given strategy.
 */
public class XMLSerialiser
{

	private final Strategy strategy;

	public XMLSerialiser( final Strategy strategy )
	{
		this.strategy = strategy;
	}

	public <T> T read( final InputStream inputStream, final Class<T> type ) throws Exception
	{
		// Any parse or mapping failure is passed to the caller as an exception.
		return new Persister( strategy ).read( type, inputStream );
	}
}
