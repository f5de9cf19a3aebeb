/*
 * Time sections ("gap sections") built from the sectionentry rows of a section configuration
 * (mrm_section_cfg: sectiondesc, left, unit) and anchored on a base day. Row i starts at
 * base + left_i units ("d" days, "m" months, "y" years; a row without unit takes the first row's)
 * and covers the days up to the next row's start, which belongs to the next row; the last row is
 * open-ended. Titles are the rows' sectiondesc, or the term range ("1m-3m", last "1y+") when
 * empty. The base is truncated to the day.
 *
 * A null date (an undated flow) always falls into the last, open-ended section. A date before the
 * first row's start falls into the first section when matchAll is true (the two-argument form,
 * used by the repricing gap analysis, so that every date and a missing date get a section), and
 * into no section (index -1) when it is false (the exchange-rate models, which drop -1 rows).
 * Read-only after construction, so one instance can be used from several threads.
 */
package kd.tmc.mrm.common.model.section;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;

public class SectionCfgModel {

    private final boolean matchAll;

    private final Date[] starts;

    private final String[] startTexts;

    private final String[] titles;

    public SectionCfgModel(DynamicObject sectionCfg, Date baseDate) {
        this(sectionCfg, baseDate, true);
    }

    public SectionCfgModel(DynamicObject sectionCfg, Date baseDate, boolean matchAll) {
        this.matchAll = matchAll;
        Date base = TcDateUtils.truncateDate(baseDate);
        DynamicObjectCollection rows = sectionCfg.getDynamicObjectCollection("sectionentry");
        int size = rows.size();
        starts = new Date[size];
        startTexts = new String[size];
        titles = new String[size];
        String[] terms = new String[size];
        String firstUnit = size == 0 ? null : rows.get(0).getString("unit");
        for (int i = 0; i < size; i++) {
            DynamicObject row = rows.get(i);
            String unit = EmptyUtil.isNoEmpty(row.getString("unit")) ? row.getString("unit") : firstUnit;
            starts[i] = addUnits(base, row.getInt("left"), unit);
            startTexts[i] = TcDateUtils.formatString(starts[i], "yyyy-MM-dd");
            terms[i] = row.getInt("left") + (EmptyUtil.isNoEmpty(unit) ? unit : "d");
        }
        for (int i = 0; i < size; i++) {
            String desc = rows.get(i).getString("sectiondesc");
            titles[i] = EmptyUtil.isNoEmpty(desc) ? desc : (i == size - 1 ? terms[i] + "+" : terms[i] + "-" + terms[i + 1]);
        }
    }

    /**
     * One title per section, indexed like MatchResult.getIndex().
     */
    public String[] getSectionTitles() {
        return titles.clone();
    }

    /**
     * The section holding the date (see the class comment for null and early dates); never null.
     */
    public MatchResult get(Date date) {
        int last = starts.length - 1;
        if (last < 0) {
            return new MatchResult(-1, "no section");
        }
        if (date == null) {
            return new MatchResult(last, titles[last] + ": no date, last section");
        }
        String day = TcDateUtils.formatString(date, "yyyy-MM-dd");
        for (int i = last; i >= 0; i--) {
            if (!date.before(starts[i])) {
                String end = i == last ? "" : startTexts[i + 1];
                return new MatchResult(i, titles[i] + ": " + day + " in [" + startTexts[i] + ", " + end + ")");
            }
        }
        if (matchAll) {
            return new MatchResult(0, titles[0] + ": " + day + " before " + startTexts[0] + ", first section");
        }
        return new MatchResult(-1, day + ": before " + startTexts[0] + ", no section");
    }

    /**
     * base plus count units: "y" years, "m" months, anything else days (month ends are clipped,
     * e.g. Jan 31 + 1m = Feb 28/29). Shared with the scenario simulation services.
     */
    public static Date addUnits(Date base, int count, String unit) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(base);
        calendar.add("y".equals(unit) ? Calendar.YEAR : "m".equals(unit) ? Calendar.MONTH : Calendar.DAY_OF_MONTH, count);
        return calendar.getTime();
    }
}
