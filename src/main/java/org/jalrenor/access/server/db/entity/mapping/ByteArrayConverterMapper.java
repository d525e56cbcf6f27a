/*
 * Turns a ByteArrayInputStream into the byte array it holds; registering without a name lets Orika
 * apply it to every mapping between those two types, and the static helper reads any InputStream
 * the same way.
 */
package org.jalrenor.access.server.db.entity.mapping;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.ConverterFactory;
import ma.glasnost.orika.metadata.Type;

import org.apache.commons.io.IOUtils;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.service.entity.mapper.EntityConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ByteArrayConverterMapper extends CustomConverter<ByteArrayInputStream, byte[]> implements EntityConverter {

    private static final Logger log = LoggerFactory.getLogger(ByteArrayConverterMapper.class);

    @Override
    public void register(ConverterFactory converterFactory) {
        converterFactory.registerConverter(this);
    }

    @Override
    public byte[] convert(ByteArrayInputStream source, Type<? extends byte[]> destinationType, MappingContext mappingContext) {
        return toByteArray(source);
    }

    /**
     * Null gives null; otherwise the stream is read to its end and closed by the
     * try-with-resources even on failure, and an IOException is rethrown as AccessStorageException
     * with the original as cause.
     */
    public static byte[] toByteArray(InputStream stream) {
        if (stream == null) {
            return null;
        }
        try (InputStream input = stream) {
            return IOUtils.toByteArray(input);
        } catch (IOException e) {
            throw new AccessStorageException("Error while reading stream to bytes: " + e.getMessage(), e);
        }
    }

}
