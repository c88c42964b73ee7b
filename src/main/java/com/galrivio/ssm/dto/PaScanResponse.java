/*
 * Immutable result of scanning a PA installation: a flag, a message, the product details and the
 * components found. The product and component list are held as given, and either may be null.
 */
package com.galrivio.ssm.dto;

import java.util.List;

/**
 * Result of a PA installation scan
 */
public class PaScanResponse {
    private final boolean success;
    private final String message;
    private final ProductInfo product;
    /**
     * The caller's list is kept as the same object, not copied.
     */
    private final List<PaComponentInfo> components;

    public PaScanResponse(boolean success, String message, ProductInfo product, List<PaComponentInfo> components) {
        this.success = success;
        this.message = message;
        this.product = product;
        this.components = components;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public ProductInfo getProduct() {
        return product;
    }

    public List<PaComponentInfo> getComponents() {
        return components;
    }
}
