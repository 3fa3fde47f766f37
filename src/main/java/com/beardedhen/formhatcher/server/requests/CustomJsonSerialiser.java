package com.beardedhen.formhatcher.server.requests;

import com.beardedhen.common.remote.serialiser.JSONSerialiser;

/**
 * The JSON serialiser for forms server responses; subclasses read special bodies.
 */
public class CustomJsonSerialiser extends JSONSerialiser
{
}
