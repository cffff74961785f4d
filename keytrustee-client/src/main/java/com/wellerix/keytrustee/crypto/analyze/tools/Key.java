package com.wellerix.keytrustee.crypto.analyze.tools;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Defines an annotation for naming a getter.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Key {

    /**
     * Runtime retention lets X509Parser find it by reflection. The value becomes the entry key
     * after "_".
     */
    String value();
}
