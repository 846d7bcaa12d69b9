package com.zendeno.agent.util;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class EncodingUtilTest {

    @Test
    void decodesCompiledScriptsText() throws Exception {
        byte[] scripts = new byte[3000];
        for (int i = 0; i < scripts.length; i++) {
            scripts[i] = (byte) (i * 31);
        }
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(gzipped);
        gzip.write(scripts);
        gzip.close();
        // element content as an XML writer leaves it: wrapped lines, indented
        String content = "\n    " + Base64.getMimeEncoder().encodeToString(gzipped.toByteArray()).replace("\r\n", "\n    ") + "\n  ";

        // read back as SessionLoader.unpackCompiledScripts does
        byte[] compressed = EncodingUtil.decode(content);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JavaVersion.copyStream(new GZIPInputStream(new ByteArrayInputStream(compressed)), new DataOutputStream(out));
        assertArrayEquals(scripts, out.toByteArray());

        assertNull(EncodingUtil.decode("QUJD="));
    }
}
