package kd.tmc.mrm;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import kd.bos.mem.MemStore;

/** Loads a data file of src/test/resources into the in-memory store, as the example host does. */
public final class TestData {

    private TestData() {
    }

    public static void load(String resource) {
        try (InputStream in = TestData.class.getResourceAsStream("/" + resource)) {
            MemStore.loadJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
