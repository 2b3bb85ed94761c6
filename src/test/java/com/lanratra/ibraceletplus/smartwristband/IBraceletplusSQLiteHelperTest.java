/*
 * Exercises the database's static API with the helper argument given three ways: null, a field
 * never assigned, and a helper opened as an activity opens it. Writes through one are read back
 * through any other. Timestamps come from at(), which gives local seconds. The tests trace how raw
 * samples become hour, day and month totals, how a repeated sync replaces samples, how sleep days
 * run from 18:00 to 18:00, and how a run keeps its totals and track.
 */
package com.lanratra.ibraceletplus.smartwristband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanratra.ibraceletplus.smartwristband.bean.BloodPressureItem;
import com.lanratra.ibraceletplus.smartwristband.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband.bean.MoreSportItem;
import com.lanratra.ibraceletplus.smartwristband.bean.RunningHistoryDetailInfoItem;
import com.lanratra.ibraceletplus.smartwristband.bean.RunningHistoryKeyInfoItem;
import com.lanratra.ibraceletplus.smartwristband.bean.SleepHistoryItem;
import com.lanratra.ibraceletplus.smartwristband.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband.bean.heartMaxMinItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data layer through its static API, as the screens and the band service call it. */
@RunWith(RobolectricTestRunner.class)
public class IBraceletplusSQLiteHelperTest {

    /**
     * The device tables and run records take MAC with colons; the sample and health tables take
     * MACID without them.
     */
    private static final String UID = "42";
    private static final String MAC = "C1:02:03:04:05:06";
    private static final String MACID = "C10203040506";

    // never assigned, like the screens' own iBraceletplusHelper fields
    private IBraceletplusSQLiteHelper iBraceletplusHelper;

    // the one an activity opened, as BleFragmentActivity.initDb does
    private IBraceletplusSQLiteHelper opened;

    @Before
    public void open() {
        opened = new IBraceletplusSQLiteHelper(RuntimeEnvironment.getApplication(), "ibraceletplus.db", null, 5);
    }

    /** Seconds of a local time on 2024-03-day. */
    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so at(5, 8, 30) is exactly 08:30:00 local time
        // on day 5.
        c.clear();
        c.set(2024, Calendar.MARCH, day, hour, minute);
        return c.getTimeInMillis() / 1000;
    }

    @Test
    public void runningDataIsSetReadWithDefaultAndDeletedThroughAnyHelper() {
        // A missing key yields the given default, even through the unassigned field.
        assertEquals("0", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
        IBraceletplusSQLiteHelper.addRunningData(opened, "userid", UID);
        IBraceletplusSQLiteHelper.addRunningData(null, "userid", "43");
        // The later write wins whichever helper made it: the null-helper write of 43 is what the
        // field reads back.
        assertEquals("43", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", ""));
        IBraceletplusSQLiteHelper.delRunningData(null, "userid");
        assertEquals("", IBraceletplusSQLiteHelper.getRunningData(opened, "userid", ""));
    }

    @Test
    public void theBoundBandIsReplacedAndUnbound() {
        // With nothing bound, the returned info exists but its address is null.
        assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceAddress());
        IBraceletplusSQLiteHelper.insertDeviceInfoData(null, "power watch", "AA:AA:AA:AA:AA:AA", "power watch");
        IBraceletplusSQLiteHelper.insertDeviceInfoData(null, "power watch", MAC, "power watch");
        assertEquals(MAC, IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress());
        // Binding a second band replaces the first: the new address is read back and one device is
        // listed.
        assertEquals(1, IBraceletplusSQLiteHelper.getBindedDevices(null).getAllItems().size());
        IBraceletplusSQLiteHelper.deleteDeviceInfoData(null, "");
        assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceName());
    }

    @Test
    public void stepSamplesAreSummedPerHourDayAndMonthAndASecondSyncReplacesThem() {
        // Both passes insert identical samples, and every total below equals a single pass, so a
        // repeated sync replaces its samples instead of adding them.
        for (int pass = 0; pass < 2; pass++) {
            IBraceletplusSQLiteHelper.insertSportHistory(null, UID, MACID, 0, at(5, 8, 0), 100, 70, 4, 0);
            IBraceletplusSQLiteHelper.insertSportHistory(null, UID, MACID, 0, at(5, 8, 30), 200, 140, 8, 0);
            IBraceletplusSQLiteHelper.insertSportHistory(null, UID, MACID, 0, at(5, 23, 50), 50, 35, 2, 0);
            IBraceletplusSQLiteHelper.insertSportHistory(null, UID, MACID, 0, at(6, 0, 10), 1000, 700, 40, 0);
            // A type 1 sample at 09:00, which the type 0 queries below leave out.
            IBraceletplusSQLiteHelper.insertSportHistory(null, UID, MACID, 1, at(5, 9, 0), 999, 0, 0, 0);
        }
        // HistoryStepFragment's day chart: the hours of one day, up to the next day's date
        HashMap<String, SportHistoryItem> hours = IBraceletplusSQLiteHelper.getSportHistory(null,
                "sport_history_statistic_hour", UID, MACID, 0, "2024-03-05", "2024-03-06").getAlHistoryItem();
        // Keys are the date plus the hour. Hour 8 sums 100 + 200 = 300 and hour 23 holds 50. The
        // next day's 00:10 sample is not included, though the upper bound is that day's date.
        assertEquals(2, hours.size());
        assertEquals(300, hours.get("2024-03-05 08").getStep());
        assertEquals(50, hours.get("2024-03-05 23").getStep());

        HashMap<String, SportHistoryItem> days = IBraceletplusSQLiteHelper.getSportHistory(null,
                "sport_history_statistic_day", UID, MACID, 0, "2024-03-01", "2024-03-06").getAlHistoryItem();
        assertEquals(350, days.get("2024-03-05").getStep());
        // Day 5 sums steps 100 + 200 + 50 = 350 and distance 70 + 140 + 35 = 245; day 6 holds the
        // 1000 from 00:10.
        assertEquals(245, days.get("2024-03-05").getDistance());
        assertEquals(1000, days.get("2024-03-06").getStep());
        assertEquals(350, IBraceletplusSQLiteHelper.getSportHistoryByDate(null, UID, MACID, "2024-03-05", 0).getStep());

        HashMap<String, SportHistoryItem> months = IBraceletplusSQLiteHelper.getSportHistory(null,
                "sport_history_statistic_month", UID, MACID, 0, "2024-01", "2024-03").getAlHistoryItem();
        // The month adds both days, 350 + 1000 = 1350 steps, and calories 4 + 8 + 2 + 40 = 54,
        // without the type 1 sample's 999.
        assertEquals(1350, months.get("2024-03").getStep());
        assertEquals(54, months.get("2024-03").getCalorie());

        // the home card sums every type of the day, the upload takes each sample once
        assertEquals(4, IBraceletplusSQLiteHelper.getSportHistory(null, "sport_history", UID, MACID,
                new int[] {}, "2024-03-05", "2024-03-06").getAlHistoryItem().size());
        // An empty type array takes every type: the three type 0 samples of day 5 plus the type 1
        // sample at 09:00 make 4. The not-uploaded list holds five, one per distinct sample, not
        // ten after two passes.
        assertEquals(5, IBraceletplusSQLiteHelper.getNoUploadData(UID, MACID).size());
    }

    @Test
    public void sleepSamplesFromSixInTheEveningCountForTheNextDayInSeconds() {
        IBraceletplusSQLiteHelper.insertSportHistory(null, UID, MACID, 12, at(4, 17, 50), 40, 0, 0, 0);
        IBraceletplusSQLiteHelper.insertSportHistory(null, UID, MACID, 12, at(4, 22, 0), 40, 0, 0, 0);
        IBraceletplusSQLiteHelper.insertSportHistory(null, UID, MACID, 12, at(4, 23, 0), 20, 0, 0, 0);
        IBraceletplusSQLiteHelper.insertSportHistory(null, UID, MACID, 12, at(5, 2, 0), 5, 0, 0, 0);
        IBraceletplusSQLiteHelper.insertSportHistory(null, UID, MACID, 12, at(5, 2, 10), 5, 0, 0, 0);
        IBraceletplusSQLiteHelper.insertSportHistory(null, UID, MACID, 12, at(5, 2, 10), 5, 0, 0, 0);

        // The 18:00-to-18:00 sample read takes 22:00, 23:00, 02:00 and 02:10, counting the repeat
        // once and leaving 17:50 out, which makes 4.
        HashMap<String, SleepHistoryItem> days = IBraceletplusSQLiteHelper.getSleepHistory(null,
                "sleep_history_statistic_day", UID, MACID, 12, "2024-03-04", "2024-03-06").getAlHistoryItem();
        // Day 5's night spans day 4 18:00 to day 5 18:00, and each sample counts 600 s. By these
        // assertions, value 5 lands in deep, 20 in light and 40 in awake. So the 02:00 and 02:10
        // samples give 1200 deep, and the exact repeat adds nothing.
        SleepHistoryItem night = days.get("2024-03-05");
        assertEquals(2 * 600, night.getmDeep());
        assertEquals(600, night.getmLight());
        assertEquals(600, night.getmAwake());
        // The 17:50 sample falls before 18:00, so it counts for day 4's awake time.
        assertEquals(600, days.get("2024-03-04").getmAwake());
        SleepHistoryItem month = IBraceletplusSQLiteHelper.getSleepHistory(null, "sleep_history_statistic_month",
                UID, MACID, 12, "2024-03", "2024-03").getAlHistoryItem().get("2024-03");
        // The month holds day 4's 600 awake plus day 5's 600 awake and 600 light: 1800.
        assertEquals(3 * 600, month.getmAwake() + month.getmLight());

        // HistorySleepFragment's day list reads the samples of 18:00 to 18:00
        assertEquals(4, IBraceletplusSQLiteHelper.getSportHistory_ForSleep(null, "sport_history", UID, MACID, 12,
                "2024-03-04 18:00:00", "2024-03-05 18:00:00").getAlHistoryItem().size());
    }

    @Test
    public void healthValuesAreReadByTypeLatestLastAndSummedPerDay() {
        // Local midnight of day 5 in milliseconds; the health inserts take milliseconds, not
        // seconds.
        long day = at(5, 0, 0) * 1000;
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 70, 0f, 1, UID, MACID, day + 8 * 3600000L);
        // 23 h plus 3570000 ms is 23:59:30, the latest heart reading, though it is inserted before
        // the 12:00 one.
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 90, 0f, 1, UID, MACID, day + 23 * 3600000L + 3570000L);
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 80, 0f, 1, UID, MACID, day + 12 * 3600000L);
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 120, 80f, 4, UID, MACID, day + 9 * 3600000L);
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 130, 85f, 4, UID, MACID, day + 10 * 3600000L);

        // MainFragment's heart curve: minute bounds, the latest value last
        ArrayList<HealthDataHistoryInfoItem> heart = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosRecent(null,
                1, UID, MACID, "2024-03-05 00:00", "2024-03-05 23:59");
        // Only type 1 rows count, and an upper bound of 23:59 still takes the 23:59:30 reading.
        assertEquals(3, heart.size());
        assertEquals(90f, heart.get(heart.size() - 1).value, 0f);
        assertEquals("2024-03-05 23:59:30", heart.get(heart.size() - 1).addDate);
        // Index 1 is 80, the middle reading, not 90, the second one inserted.
        assertEquals(80f, IBraceletplusSQLiteHelper.getHealthDataHistoryInfos(iBraceletplusHelper, 1, UID, MACID)
                .get(1).value, 0f);

        heartMaxMinItem mm = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(null, 1, UID, MACID,
                "2024-03-05 00:00:00", "2024-03-05 23:59:59");
        assertEquals(90, mm.max);
        // The average is (70 + 80 + 90) / 3 = 80, and a day with no readings gives max 0.
        assertEquals(80, mm.average);
        assertEquals(70, mm.min);
        assertEquals(0, IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(null, 1, UID, MACID,
                "2024-03-06 00:00:00", "2024-03-06 23:59:59").max);

        BloodPressureItem bp = IBraceletplusSQLiteHelper.getHealthDataBloodPressureHistoryInfosByDay(null, 4, UID,
                MACID, "2024-03-01 00:00:00", "2024-03-31 23:59:59");
        assertEquals(130, bp.valueMax);
        // Across the month, the highest systolic is 130 and the lowest diastolic is 80.
        assertEquals(80, bp.shrinkvalueMin);
        ArrayList<HealthDataHistoryInfoItem> hour = IBraceletplusSQLiteHelper
                .getHealthDataHistoryInfosByDateBloodPrssure(null, 4, UID, MACID, "2024-03-05 10", "2024-03-05 23");
        // Hour bounds 10 to 23 take the 10:00 reading (130/85) and leave out 09:00.
        assertEquals(1, hour.size());
        assertEquals(85f, hour.get(0).shrinkvalue, 0f);
    }

    @Test
    public void aRunKeepsItsTotalsAndItsTrack() {
        // The run id is the start time in milliseconds, as a string.
        String runningId = String.valueOf(at(5, 7, 0) * 1000);
        IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(iBraceletplusHelper, runningId, "2024-03-05 07:00:00",
                6, 0, 0, 0, 0, 0, 0, MAC, UID);
        IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfo(null, runningId, 22.5, 113.9, 0f, 10, 61, 5f, 8, 2f, MAC, UID);
        IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfo(null, runningId, 22.6, 114.0, 0f, 10, 61, 5f, 8, 2f, MAC, UID);
        // Fills in the totals afterward: time 1800, distance 5000, and a new addDate of 07:30.
        // This call takes no helper.
        IBraceletplusSQLiteHelper.updateRunningHistoryGps(runningId, 6, 1800, 5000, 6000, 300, 360, 1, MAC, UID,
                "2024-03-05 07:30:00");
        IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(null, "1", "2024-03-05 18:00:00", 1, 60, 0, 80, 5, 0, 1,
                MAC, UID);

        // Looked up by the time given at insert, while addDate now holds the time from the update.
        RunningHistoryKeyInfoItem run = IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos(null, -1, MAC, UID)
                .getAllItem().get("2024-03-05 07:00:00");
        assertEquals(5000, run.totaldistance);
        assertEquals(1800, run.totaltime);
        assertEquals("2024-03-05 07:30:00", run.addDate);
        // Type list [6] over day 5 finds only the first run, because the 18:00 run is type 1.
        assertEquals(1, IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos2NoMacid(null, Arrays.asList(6), "",
                UID, "2024-03-05 00:00:00", "2024-03-05 23:59:59").getAllItem().size());

        ArrayList<RunningHistoryDetailInfoItem> track = IBraceletplusSQLiteHelper
                .getRunningHistoryDetailinfo(null, runningId).getAllItem();
        assertEquals(2, track.size());
        assertEquals(114.0, track.get(1).longitude, 0);

        ArrayList<MoreSportItem> sports = IBraceletplusSQLiteHelper.getRunningHistoryAllByDate(null, MAC, UID);
        assertEquals(2, sports.size());
        assertEquals("1", sports.get(0).getSportMode());
        assertEquals("6", sports.get(1).getSportMode());
        // In this data, the 18:00 type 1 run is listed first, and start times come back as the
        // date alone.
        assertEquals("2024-03-05", sports.get(1).getStarttime());
    }
}
