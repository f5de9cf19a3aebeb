/*
 * Checks how ExScenarioSimulationService turns one base rate into a simulated exchange rate per
 * scenario, for the scenario records loaded from exrate-sens.json. Each test builds the service
 * from a record id and a draft day. It then reads the scenario names, the registered currency set
 * and the rates for a currency and date. The date chooses the record's section, and a date outside
 * every section, or a currency without a row in that section, gives no rates.
 */
package kd.tmc.mrm.exrate;

import static kd.tmc.mrm.TestData.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.tmc.mrm.TestData;
import kd.tmc.mrm.business.service.scenariosimulation.ExScenarioSimulationService;

/** The rules of the exchange-rate scenario simulation, on the two records of exrate-sens.json. */
class ExScenarioSimulationServiceTest {

    /**
     * Base rate passed to every simulation, and the expected values follow from it: 7.81 is 7.1
     * raised by 10%, 6.39 is 7.1 lowered by 10% and 7.171 is 7.1 raised by 1%.
     */
    private static final BigDecimal RATE = new BigDecimal("7.1");

    /**
     * Rates of every scenario for one currency and date, in scenario order, written as plain
     * strings so lists compare directly; an empty list means no section or row applies.
     */
    private static List<String> rates(ExScenarioSimulationService s, long currencyId, Date date) {
        return s.getSimulateExRateList(currencyId, date, RATE).stream().map(TestData::plain).collect(Collectors.toList());
    }

    @Test
    void customMultiSectionPercentTakesTheCurrencyRowOfTheDatesSection() {
        TestData.load("exrate-sens.json");
        ExScenarioSimulationService s = new ExScenarioSimulationService(60L, day("2024-01-01"));
        assertEquals(3, s.getSimulateNameArr().length);
        assertEquals(Set.of(2L, 3L, 12L), s.getCurrencySet());
        // Sections of the record itself: [2024-01-01, 2024-07-01) and from 2024-07-01 on.
        assertEquals(List.of("7.81", "6.39", "7.171"), rates(s, 2L, day("2024-06-30")));
        // The second section widens the shifts: 7.1 plus or minus 20% gives 8.52 and 5.68, and
        // plus 2% gives 7.242.
        assertEquals(List.of("8.52", "5.68", "7.242"), rates(s, 2L, day("2024-07-01")));
        // A null date gives the same rates as the latest section.
        assertEquals(List.of("8.52", "5.68", "7.242"), rates(s, 2L, null));
        // The EUR row of the first section shifts by 5% either way (7.455 and 6.745) and leaves
        // the third scenario at 7.1.
        assertEquals(List.of("7.455", "6.745", "7.1"), rates(s, 3L, day("2024-02-01")));
        // No EUR row in the second section, no section before the draft day.
        assertEquals(List.of(), rates(s, 3L, day("2024-07-01")));
        assertEquals(List.of(), rates(s, 2L, day("2023-12-31")));
        // Scenario numbers are 1-based, like pl1..plN.
        assertEquals("7.171", TestData.plain(s.getSimulateExRateByIndex(2L, day("2024-03-01"), RATE, 3)));
        // Index 0 and index 4, one past the three scenarios, both give null.
        assertNull(s.getSimulateExRateByIndex(2L, day("2024-03-01"), RATE, 0));
        assertNull(s.getSimulateExRateByIndex(2L, day("2024-03-01"), RATE, 4));
        // A currency without a row in the date's section also gives null for a valid index.
        assertNull(s.getSimulateExRateByIndex(3L, day("2024-07-01"), RATE, 1));
    }

    @Test
    void rankSingleSectionRateFormGivesTheRatesForEveryCurrencyInsideTheWindow() {
        TestData.load("exrate-sens.json");
        // The window starts on the draft day, whatever the hour: [2024-01-01, 2024-07-01).
        ExScenarioSimulationService s = new ExScenarioSimulationService(61L, Timestamp.valueOf("2024-01-01 15:30:00"));
        assertEquals(2, s.getSimulateNameArr().length);
        // This record registers no currency, yet both currency 2 and currency 3 get the same two
        // rates inside the window.
        assertEquals(Set.of(), s.getCurrencySet());
        assertEquals(List.of("7.3", "6.9"), rates(s, 2L, day("2024-01-01")));
        assertEquals(List.of("7.3", "6.9"), rates(s, 3L, day("2024-06-30")));
        assertEquals(List.of("7.3", "6.9"), rates(s, 2L, null));
        assertEquals(List.of(), rates(s, 2L, day("2024-07-01")));
        assertEquals(List.of(), rates(s, 2L, day("2023-12-31")));
        assertEquals("6.9", TestData.plain(s.getSimulateExRateByIndex(3L, day("2024-02-01"), RATE, 2)));
    }
}
