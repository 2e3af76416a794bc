package com.welvera.osgi.fw.jaxrsconnector.provider;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

/**
 * Reads a JSON body into a collection parameter of a REST method (e.g. List&lt;GroupLinkDTO&gt;)
 * with its element type. The general Gson provider of the connector reads with the raw class
 * only, which leaves the elements as maps; being declared for Collection, this reader is the
 * nearer one for such parameters.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Component
@Service
@Property(name = "Publish", value = "true")
public class JsonCollectionReader implements MessageBodyReader<Collection<?>> {

	private final Gson gson = new Gson();

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return Collection.class.isAssignableFrom(type);
	}

	@Override
	public Collection<?> readFrom(Class<Collection<?>> type, Type genericType, Annotation[] annotations,
			MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
			throws IOException, WebApplicationException {
		Reader reader = new InputStreamReader(entityStream, StandardCharsets.UTF_8);
		try {
			return gson.fromJson(reader, genericType == null ? type : genericType);
		} finally {
			reader.close();
		}
	}
}
