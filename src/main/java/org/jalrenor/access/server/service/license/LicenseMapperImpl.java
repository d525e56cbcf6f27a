/*
 * Converts a license from the external license API into this service's own License and Product
 * value objects, copying each field through their builders. The product map is rebuilt entry by
 * entry, and each product's type is translated constant by constant. A null input at any level
 * (license, product map, product, type or properties) becomes null or is left unset, rather than
 * raising an error.
 */
package org.jalrenor.access.server.service.license;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class LicenseMapperImpl implements LicenseMapper {

    @Override
    public License map(org.jalrenor.license.api.License license) {
        if (license == null) {
            return null;
        }

        License.LicenseBuilder licenseBuilder = License.builder();

        licenseBuilder.version(license.getVersion());
        licenseBuilder.validateOnline(license.getValidateOnline());
        // A null product map on the source license leaves products null on the result, not an
        // empty map.
        licenseBuilder.products(stringProductMapToStringProductMap(license.getProducts()));

        return licenseBuilder.build();
    }

    /**
     * Each constant is matched by name to the local enum. A source constant without a case here
     * hits the default and throws IllegalArgumentException, so adding a constant to the API enum
     * requires adding a case.
     */
    protected Product.Type typeToType(org.jalrenor.license.api.Product.Type type) {
        if (type == null) {
            return null;
        }

        Product.Type type1;

        switch (type) {
            case OSS:
                type1 = Product.Type.OSS;
                break;
            case COMMERCIAL:
                type1 = Product.Type.COMMERCIAL;
                break;
            case COMMERCIAL_XWE:
                type1 = Product.Type.COMMERCIAL_XWE;
                break;
            case ARCHIVE_TRIAL:
                type1 = Product.Type.ARCHIVE_TRIAL;
                break;
            case ARCHIVE:
                type1 = Product.Type.ARCHIVE;
                break;
            case EDGE_TRIAL:
                type1 = Product.Type.EDGE_TRIAL;
                break;
            case EDGE:
                type1 = Product.Type.EDGE;
                break;
            case TRIAL:
                type1 = Product.Type.TRIAL;
                break;
            case TRIAL_XWE:
                type1 = Product.Type.TRIAL_XWE;
                break;
            case ENTERPRISE:
                type1 = Product.Type.ENTERPRISE;
                break;
            case ENTERPRISE_PLUS_TRIAL:
                type1 = Product.Type.ENTERPRISE_PLUS_TRIAL;
                break;
            case ENTERPRISE_PLUS:
                type1 = Product.Type.ENTERPRISE_PLUS;
                break;
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + type);
        }

        return type1;
    }

    protected Product productToProduct(org.jalrenor.license.api.Product product) {
        if (product == null) {
            return null;
        }

        Product.ProductBuilder product1 = Product.builder();

        product1.id(product.getId());
        product1.owner(product.getOwner());
        product1.validFrom(product.getValidFrom());
        product1.expires(product.getExpires());
        product1.type(typeToType(product.getType()));
        product1.trial(product.isTrial());
        // Properties are copied into a new LinkedHashMap that keeps the source iteration order.
        // When the source map is null, the builder's properties are never set, so the built
        // Product keeps whatever default the builder has.
        Map<String, String> map = product.getProperties();
        if (map != null) {
            product1.properties(new LinkedHashMap<>(map));
        }
        product1.signature(product.getSignature());

        return product1.build();
    }

    protected Map<String, Product> stringProductMapToStringProductMap(Map<String, org.jalrenor.license.api.Product> map) {
        if (map == null) {
            return null;
        }

        // The capacity is sized so the entries fit under the default 0.75 load factor without
        // rehashing, with a floor of 16. For example, 12 entries give 12/0.75+1 = 17, while 3
        // entries give 5, which is raised to 16.
        Map<String, Product> map1 = new LinkedHashMap<>(Math.max((int) (map.size() / .75f) + 1, 16));

        for (Map.Entry<String, org.jalrenor.license.api.Product> entry : map.entrySet()) {
            String key = entry.getKey();
            // A null product value is kept under its key as a null entry rather than dropped.
            Product value = productToProduct(entry.getValue());

            map1.put(key, value);
        }

        return map1;
    }
}
