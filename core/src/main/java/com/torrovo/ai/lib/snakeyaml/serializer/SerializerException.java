/*
 * A YAMLException subtype that carries only a message and is raised for serializer-side errors.
 */
package com.torrovo.ai.lib.snakeyaml.serializer;

import com.torrovo.ai.lib.snakeyaml.error.YAMLException;

public class SerializerException extends YAMLException {
    private static final long serialVersionUID = 2632638197498912433L;

    public SerializerException(String message) {
        super(message);
    }
}
