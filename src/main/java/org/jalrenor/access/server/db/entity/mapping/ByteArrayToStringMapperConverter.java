/*
 * Converts between String and byte arrays using UTF-8 in both directions, for fields that pick the
 * byteArrayToStringMapper name; null maps to null either way.
 */
package org.jalrenor.access.server.db.entity.mapping;

import java.io.IOException;

import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.BidirectionalConverter;
import ma.glasnost.orika.converter.ConverterFactory;
import ma.glasnost.orika.metadata.Type;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.service.entity.mapper.EntityConverter;
import org.springframework.stereotype.Component;

@SuppressWarnings("unused")
@Component
public class ByteArrayToStringMapperConverter extends BidirectionalConverter<String, byte[]> implements EntityConverter {
    public static final String TYPE = "byteArrayToStringMapper";

    @Override
    public void register(ConverterFactory converterFactory) {
        converterFactory.registerConverter(TYPE, this);
    }

    @Override
    public byte[] convertTo(String source, Type<byte[]> destinationType, MappingContext mappingContext) {
        // UTF-8 encoding, so "é" becomes two bytes and the byte length can exceed the character
        // count.
        return (source == null)? null : source.getBytes(Charsets.UTF_8);
    }

    @Override
    public String convertFrom(byte[] source, Type<String> destinationType, MappingContext mappingContext) {
        // Decoding uses UTF-8 too, so text written by convertTo reads back unchanged; an
        // IOException from the decoder is wrapped in AccessStorageException.
        try {
            return (source == null)? null : IOUtils.toString(source, Charsets.UTF_8.name());
        } catch (IOException e) {
            throw new AccessStorageException("Could not read input stream to string", e);
        }
    }
}
