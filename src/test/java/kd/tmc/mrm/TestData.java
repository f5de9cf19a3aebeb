package kd.tmc.mrm;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.mem.MemStore;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * Shared test helpers: load a data file of src/test/resources into the in-memory store (as the
 * example host does), read an input file, run a save validator, make a date, print an amount.
 */
public final class TestData {

    private TestData() {
    }

    public static void load(String resource) {
        MemStore.loadJson(text(resource));
    }

    /** The text of a file of src/test/resources. */
    public static String text(String resource) {
        try (InputStream in = TestData.class.getResourceAsStream("/" + resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the save validator on the record as the save operation does and returns its error messages. */
    public static List<String> validate(AbstractTmcBizOppValidator validator, DynamicObject record) {
        validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(record)});
        validator.validate();
        return validator.getErrorMessages();
    }

    /** The day "yyyy-MM-dd" at 00:00 local time. */
    public static Date day(String text) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The amount without trailing zeros, e.g. 7.10 -> "7.1", 1000.00 -> "1000". */
    public static String plain(BigDecimal v) {
        return v.stripTrailingZeros().toPlainString();
    }
}
