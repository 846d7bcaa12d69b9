package com.zendeno.agent.callee.context.netty;

import com.zendeno.agent.util.ReflectionUtil;

public class NettyHelper {
    static final String ID_KEY_NAME = "__ejt_zendeno_id";

    public static Object getAttributeKey(Class<?> attributeKeyClass, String key) {
        Object attributeKey = ReflectionUtil.findMethod(attributeKeyClass, "valueOf", String.class).invoke(null, key);
        if (attributeKey == null) {
            attributeKey = ReflectionUtil.findConstructor(attributeKeyClass, String.class).invoke(key);
            if (attributeKey == null) {
                throw new RuntimeException("attribute key " + key + " not found");
            }
        }
        return attributeKey;
    }
}
