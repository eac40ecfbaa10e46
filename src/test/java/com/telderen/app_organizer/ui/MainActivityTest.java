/*
 * Tests that drive the main screen and the settings screen under Robolectric and check what
 * reaches the grid, the dialogs and the app provider. Before each test three apps are installed in
 * the package manager. Most tests then call start(), which seeds the provider with the same three
 * apps and marks the first start done, so the activity opens straight onto the grid. Helpers find
 * rows, dialogs and the private action mode, and idle the main looper after each click so that
 * pending fragment transactions and layouts run before the next lookup. Clicks that write to the
 * provider run inside joinNewThreads, and results are read back from the provider's columns or
 * from the grid's adapter.
 */
package com.telderen.app_organizer.ui;

import static com.telderen.app_organizer.TestApps.column;
import static com.telderen.app_organizer.TestApps.joinNewThreads;
import static com.telderen.app_organizer.TestApps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telderen.app_organizer.TestApps;
import com.telderen.app_organizer.ThreeStateCheckBox;
import com.telderen.app_organizer.provider.AppProviderApi;
import com.telderen.app_organizer.provider.AppProviderConstants.AppInfoColumns;
import com.telderen.app_organizer.provider.AppProviderConstants.LabelColumns;
import com.telderen.app_organizer.settings.SettingsActivity;
import com.telderen.app_organizer.settings.SettingsFragment;
import com.telderen.app_organizer.ui.dialog.AddLabelDialogFragment;
import com.telderen.app_organizer.ui.dialog.DeleteLabelsDialogFragment;
import com.telderen.app_organizer.ui.dialog.HelpDialogFragment;
import com.telderen.app_organizer.ui.dialog.HiddenAppsDialogFragment;
import com.telderen.app_organizer.ui.dialog.HideAppsDialogFragment;
import com.telderen.app_organizer.ui.dialog.LoadAppsDialogFragment;
import com.telderen.app_organizer.ui.dialog.OpenSourceDialogFragment;
import com.telderen.app_organizer.ui.dialog.RenameLabelDialogFragment;
import com.telderen.app_organizer.ui.dialog.SetLabelsDialogFragment;
import com.telderen.app_organizer.ui.dialog.SortOrderDialogFragment;
import com.woxthebox.draglistview.DragListView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the main screen and the settings screen, driven from the started activities.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Application context shared with TestApps; the provider, preferences and package manager are
     * all reached through it.
     */
    private final Context context = TestApps.context();
    /**
     * Set by start() or by a test that starts the activity itself; every helper that reads
     * fragments or menus goes through it.
     */
    private MainActivity activity;

    /**
     * Runs before each test, so every test sees the same three apps in the package manager,
     * including the tests that never call start().
     */
    @Before
    public void installApps() {
        // The numbers and flags line up with those app() builds: Alpha 300, Beta 100, and Gamma
        // 200 as the only one marked true.
        TestApps.install("com.alpha", false, 300, "com.alpha.Alpha");
        TestApps.install("com.beta", false, 100, "com.beta.Beta");
        TestApps.install("com.gamma", true, 200, "com.gamma.Gamma");
    }

    /**
     * The preference file that holds first_app_start and sort_order, as opposed to the default
     * preferences that hold the grid settings.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Starts the main screen as after a first load, and waits for its grid.
     */
    private void start() {
        // Writes the three apps straight into the provider, in place of the load the activity runs
        // on a first start.
        AppProviderApi.saveAppList(context, new ArrayList<>(List.of(
                app("com.alpha", "Alpha", 300), app("com.beta", "Beta", 100), app("com.gamma", "Gamma", 200))), null);
        // commit() rather than apply(), so the flag is on disk before setupActivity reads it; with
        // the default true the activity would start the first load instead.
        prefs().edit().putBoolean("first_app_start", false).commit();
        activity = Robolectric.setupActivity(MainActivity.class);
        // The grid loads in the background, so this waits until all three rows are in the adapter
        // before a test touches them.
        waitFor(() -> shownApps().size() == 3);
    }

    /**
     * Builds a row as the provider stores it, with the activity name formed from package and name,
     * for example com.beta plus Beta gives com.beta.Beta. Only com.gamma is marked as a system
     * app.
     */
    private static AppListAdapter.AppInfo app(String packageName, String name, long installDate) {
        AppListAdapter.AppInfo app = new AppListAdapter.AppInfo();
        app.mPackageName = packageName;
        app.mActivityName = packageName + "." + name;
        app.mAppName = name;
        app.mInstallDate = installDate;
        app.mIsSystemApp = packageName.equals("com.gamma");
        return app;
    }

    /**
     * Looks up the provider row id of the app with this name, for calls such as hideApps that take
     * ids.
     */
    private long appId(String name) {
        return TestApps.id(AppInfoColumns.CONTENT_URI, AppInfoColumns.APP_INFO_APP_NAME, name);
    }

    /**
     * Reads the app names under a label straight from the provider, ordered by app_name, so the
     * result does not depend on the grid.
     */
    private List<String> appsWith(String label) {
        return column(AppInfoColumns.buildAppInfoForLabelUri(label), AppInfoColumns.APP_INFO_APP_NAME, null, "app_name");
    }

    /**
     * The fragment in the container, which is the grid or the label manager depending on where the
     * test has navigated.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private AppListFragment grid() {
        return (AppListFragment) shown();
    }

    private DragListView gridView() {
        return grid().getView().findViewById(R.id.app_list);
    }

    /**
     * Reads names from the adapter's item list rather than from views, so rows not laid out still
     * count. The list holds either app rows or label rows, and a null list gives an empty result.
     */
    private static List<String> names(DragListView list) {
        List<String> names = new ArrayList<>();
        List<?> items = list.getAdapter().getItemList();
        for (int i = 0; items != null && i < items.size(); i++) {
            Object item = items.get(i);
            names.add(item instanceof AppListAdapter.AppInfo ? ((AppListAdapter.AppInfo) item).mAppName
                    : ((ManageLabelsAdapter.ManagedLabel) item).mLabel);
        }
        return names;
    }

    private List<String> shownApps() {
        // Returns an empty list while the label manager is shown or before the grid's view exists,
        // so waitFor can poll this at any time without a cast or null failure.
        return shown() instanceof AppListFragment && shown().getView() != null ? names(gridView()) : List.of();
    }

    /**
     * Under Robolectric a write to app_info does not reach the grid's loader on a child uri, as it
     * does on a phone, so the test reloads it.
     */
    private void reloadGrid(String... expected) {
        // The true argument asks the grid for a fresh load; the wait and assert then check the
        // order as well as the content.
        grid().updateAppList(true);
        waitFor(() -> shownApps().equals(List.of(expected)));
        assertEquals(List.of(expected), shownApps());
    }

    private static View item(DragListView list, int position) {
        // Idles first so a pending layout runs; without it the view holder can be null right after
        // the adapter changes, and the call below would throw.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getRecyclerView().findViewHolderForAdapterPosition(position).itemView;
    }

    private View item(int position) {
        return item(gridView(), position);
    }

    private Spinner topBar() {
        return (Spinner) activity.getSupportActionBar().getCustomView();
    }

    /**
     * Reads the fragment's private mActionMode field by reflection, which is null while no
     * contextual bar is shown. A missing field surfaces as an AssertionError, so the test fails
     * rather than reading a wrong value.
     */
    private static ActionMode actionMode(Fragment fragment) {
        try {
            java.lang.reflect.Field field = fragment.getClass().getDeclaredField("mActionMode");
            field.setAccessible(true);
            return (ActionMode) field.get(fragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clickAction(Fragment fragment, int id) {
        // Runs the item through the action mode's own menu, as a tap on the contextual bar would,
        // then idles so its dialog or toast appears.
        actionMode(fragment).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickMenu(int id) {
        // clickMenuItem returns false when the options menu has no such item, so a missing entry
        // fails here rather than later.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends DialogFragment> T dialog(FragmentManager fm, Class<T> type) {
        // Idles so a just-shown dialog's fragment transaction is committed; it returns the first
        // fragment of the type, or null when none is shown.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : fm.getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        return null;
    }

    private <T extends DialogFragment> T dialog(Class<T> type) {
        return dialog(activity.getSupportFragmentManager(), type);
    }

    /**
     * Only AlertDialog exposes its buttons by the DialogInterface constants, so every dialog
     * passed here must be built as one.
     */
    private static void clickButton(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens a label dialog of the given type, types name and presses its positive button.
     */
    private void enterLabel(Class<? extends DialogFragment> type, String name) {
        // Looks the dialog up before typing, so the type must already be shown; callers open it
        // with clickMenu or clickAction first.
        DialogFragment dialog = dialog(type);
        ((EditText) dialog.getDialog().findViewById(R.id.label_edittext)).setText(name);
        // The positive button starts the write, and the test reads the provider right after this
        // returns.
        joinNewThreads(() -> clickButton(dialog, DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Puts a finger on from, long-presses it, moves to the centre of to and lifts.
     */
    private static void drag(DragListView list, View from, View to) {
        // Coordinates are taken relative to the list, because the events below are sent to the
        // list, not to the window.
        int[] origin = new int[2], start = new int[2], end = new int[2];
        list.getLocationInWindow(origin);
        from.getLocationInWindow(start);
        to.getLocationInWindow(end);
        // Aims at the centre of each view. For example, with the list at window y 100 and a row at
        // y 300 of height 80, y becomes 300 - 100 + 40 = 240.
        float x = start[0] - origin[0] + from.getWidth() / 2f, y = start[1] - origin[1] + from.getHeight() / 2f;
        float toX = end[0] - origin[0] + to.getWidth() / 2f, toY = end[1] - origin[1] + to.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The long click after the down event starts the drag; moves sent without it would scroll
        // the list or do nothing.
        from.performLongClick();
        // Ten steps of 20 ms each reach the target gradually, as a finger does. For example, from
        // y 40 to y 240 the fifth step is at 40 + 200 * 5 / 10 = 140. Idling the same 20 ms lets
        // the list handle each move in time.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE,
                    x + (toX - x) * step / 10, y + (toY - y) * step / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The up event at 300 ms ends the drag at the target centre, and the one-second idle lets
        // the drop animation finish before the order is checked.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void firstStartLoadsTheAppsAndShowsHelpWithItsNote() {
        // No start() here, so first_app_start is unset and reads as true, and the activity runs
        // its own first load of the installed apps.
        activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> dialog(HelpDialogFragment.class) != null);

        assertFalse(prefs().getBoolean("first_app_start", true));
        assertEquals(List.of("Alpha", "Beta", "Gamma"), appsWith("All"));
        // The first-time note appears only on the first start; helpShowsWithoutTheFirstTimeNote
        // checks the other case.
        View note = dialog(HelpDialogFragment.class).getDialog().findViewById(R.id.help_first_time_text);
        assertEquals(View.VISIBLE, note.getVisibility());
        // The provider already holds the apps, but the grid shown before the load ended still
        // needs a reload to show them.
        reloadGrid("Alpha", "Beta", "Gamma");
    }

    @Test
    public void firstLoadEndingInTheBackgroundClosesAndShowsHelpOnReturn() {
        // The load's background tasks are captured instead of run, so the test chooses when the
        // load ends.
        List<Runnable> load = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(load::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Stopped and with state saved, the activity is in the background when the load ends, and
        // a dialog can't be changed by a normal fragment transaction then.
        controller.pause().stop().saveInstanceState(new Bundle());
        // Running the captured tasks and idling delivers the load's result while the activity is
        // still stopped.
        load.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        // On return the load dialog must be gone and the help dialog shown, which the activity has
        // to handle once it is resumed.
        activity = controller.restart().start().resume().get();
        assertNull(dialog(LoadAppsDialogFragment.class));
        assertNotNull(dialog(HelpDialogFragment.class));
    }

    /**
     * Counts live threads whose name starts with Picasso, to check that another screen adds none.
     */
    private static long picassoThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Picasso")).count();
    }

    @Test
    public void gridFollowsTheColumnAndNameSettingsAndLoadsIcons() {
        // The default preferences, not shared_prefs, hold the grid settings; they must be
        // committed before start() creates the grid.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("grid_columns", "3").putBoolean("show_app_names", false).commit();
        start();

        assertEquals(3, ((GridLayoutManager) gridView().getRecyclerView().getLayoutManager()).getSpanCount());
        assertEquals(View.GONE, item(0).findViewById(R.id.app_item_name).getVisibility());
        ImageView icon = item(0).findViewById(R.id.app_item_icon);
        // The icon loads in the background, so the test waits for the drawable rather than
        // expecting it at bind time.
        waitFor(() -> icon.getDrawable() != null);
        assertNotNull(icon.getDrawable());

        // A new screen takes the icon loader's threads that are there
        long threads = picassoThreads();
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(threads, picassoThreads());
    }

    @Test
    public void topBarSwitchesLabelsAndFollowsLabelChanges() {
        // Labels added before start() are in the top bar from its first load.
        AppProviderApi.addLabel(context, "Work");
        AppProviderApi.addLabel(context, "Games");
        start();
        TestApps.setLabel("Work", AppInfoColumns.APP_INFO_APP_NAME, "Beta");
        Spinner topBar = topBar();
        // Four entries: All, the two labels and Unlabeled. The labels come in name order, Games
        // before Work.
        waitFor(() -> topBar.getCount() == 4);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < topBar.getCount(); i++) {
            entries.add((String) topBar.getItemAtPosition(i));
        }
        assertEquals(List.of("All", "Games", "Work", "Unlabeled"), entries);
        // The pair's first value is the label's id, which deleteLabels takes below.
        Pair<Long, String> work = activity.getLabels().get(1);
        assertEquals("Work", work.second);

        // Spinner position 2 is Work, after All and Games.
        topBar.setSelection(2);
        waitFor(() -> shownApps().equals(List.of("Beta")));
        assertEquals("Work", grid().getLabel());
        assertEquals(List.of("Beta"), shownApps());

        // Deleting the label the grid is showing must switch the grid back to All and drop the
        // entry from the top bar.
        AppProviderApi.deleteLabels(context, new long[]{work.first});
        waitFor(() -> topBar.getCount() == 3 && grid().getLabel().equals("All"));
        assertEquals("All", grid().getLabel());
    }

    @Test
    public void tapLaunchesTheAppOrSaysItCannot() {
        start();
        item(0).performClick();
        // The tap starts the stored component of the row, which is package com.alpha and activity
        // com.alpha.Alpha.
        assertEquals(new ComponentName("com.alpha", "com.alpha.Alpha"), shadowOf(activity).getNextStartedActivity().getComponent());

        // With the activity removed and checkActivities on, Robolectric makes the start fail the
        // way a phone does for a missing activity, and the app must answer with a toast.
        shadowOf(context.getPackageManager()).removeActivity(new ComponentName("com.alpha", "com.alpha.Alpha"));
        shadowOf((Application) context).checkActivities(true);
        item(0).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not open app"));
    }

    @Test
    public void contextualBarFollowsTheSelection() {
        start();
        // A long click starts selection and the contextual bar, which takes the place of the top
        // bar.
        assertTrue(item(0).performLongClick());
        Menu menu = actionMode(grid()).getMenu();
        assertEquals(View.INVISIBLE, topBar().getVisibility());
        // With one app selected, Labels is hidden and Uninstall is shown.
        assertFalse(menu.findItem(R.id.menu_labels).isVisible());
        assertTrue(menu.findItem(R.id.menu_uninstall).isVisible());

        // A plain tap while selecting adds Beta; with two selected, Uninstall and Add shortcut are
        // hidden.
        item(1).performClick();
        assertFalse(menu.findItem(R.id.menu_uninstall).isVisible());
        assertFalse(menu.findItem(R.id.menu_add_short_cut).isVisible());

        // Tapping both selected apps again empties the selection, which ends the action mode and
        // brings back the top bar.
        item(0).performClick();
        item(1).performClick();
        assertNull(actionMode(grid()));
        assertEquals(View.VISIBLE, topBar().getVisibility());
    }

    /**
     * Selects Alpha, which has the label Work, and Beta, which has not, and opens Set labels.
     */
    private SetLabelsDialogFragment setLabelsOnAlphaAndBeta() {
        // Work exists before start() so it is the first row of the Set labels list, which the
        // tests read at child 0.
        AppProviderApi.addLabel(context, "Work");
        start();
        TestApps.setLabel("Work", AppInfoColumns.APP_INFO_APP_NAME, "Alpha");
        // Alpha is long-pressed to start selection and Beta added by a tap, giving one labelled
        // and one unlabelled app.
        item(0).performLongClick();
        item(1).performClick();
        clickAction(grid(), R.id.menu_labels);
        return dialog(SetLabelsDialogFragment.class);
    }

    @Test
    public void setLabelsAddsAMixedLabelToAllSelectedApps() {
        SetLabelsDialogFragment dialog = setLabelsOnAlphaAndBeta();
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ThreeStateCheckBox box = alert.getListView().getChildAt(0).findViewById(R.id.checkbox);
        // Intermediate because Work is on one of the two selected apps but not the other.
        assertEquals(ThreeStateCheckBox.State.INTERMEDIATE, box.getState());
        shadowOf(alert).clickOnItem(0);
        assertEquals(ThreeStateCheckBox.State.CHECKED, box.getState());
        // Checked then adds Work to both apps, and saving ends the selection.
        joinNewThreads(() -> clickButton(dialog, DialogInterface.BUTTON_POSITIVE));

        assertEquals(List.of("Alpha", "Beta"), appsWith("Work"));
        assertNull(actionMode(grid()));
    }

    @Test
    public void setLabelsLeavesAMixedLabelWhenTappedBackToIntermediate() {
        SetLabelsDialogFragment dialog = setLabelsOnAlphaAndBeta();
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ThreeStateCheckBox box = alert.getListView().getChildAt(0).findViewById(R.id.checkbox);
        // The box cycles from Intermediate to Checked, to Unchecked, and back to Intermediate.
        shadowOf(alert).clickOnItem(0);
        shadowOf(alert).clickOnItem(0);
        assertEquals(ThreeStateCheckBox.State.UNCHECKED, box.getState());
        shadowOf(alert).clickOnItem(0);
        assertEquals(ThreeStateCheckBox.State.INTERMEDIATE, box.getState());
        joinNewThreads(() -> clickButton(dialog, DialogInterface.BUTTON_POSITIVE));

        // Saving with Intermediate changes nothing: Alpha keeps Work and Beta still lacks it.
        assertEquals(List.of("Alpha"), appsWith("Work"));
    }

    @Test
    public void hideRemovesTheSelectedAppsFromTheGrid() {
        start();
        item(0).performLongClick();
        clickAction(grid(), R.id.menu_hide);
        // Confirming the hide dialog writes in the background; Alpha is then gone from the
        // reloaded grid.
        joinNewThreads(() -> clickButton(dialog(HideAppsDialogFragment.class), DialogInterface.BUTTON_POSITIVE));

        assertNull(actionMode(grid()));
        reloadGrid("Beta", "Gamma");
    }

    @Test
    public void uninstallAsksTheSystemAndDropsTheRemovedApp() {
        start();
        // Gamma, the system app at position 2, may not be uninstalled: only a toast shows and no
        // uninstall request starts.
        item(2).performLongClick();
        clickAction(grid(), R.id.menu_uninstall);
        assertEquals(context.getString(R.string.error_can_not_uninstall_system_app), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The tap deselects Gamma before Alpha is chosen, so the next request is for Alpha alone.
        item(2).performClick();
        item(0).performLongClick();
        clickAction(grid(), R.id.menu_uninstall);
        // The request goes to the system as ACTION_DELETE for the package uri, with a result
        // expected back.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, request.getAction());
        assertEquals("package:com.alpha", request.getDataString());
        // A cancelled result keeps the selection, so the user can try again.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertNotNull(actionMode(grid()));

        clickAction(grid(), R.id.menu_uninstall);
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The package is removed before the OK result is delivered, as the system does, so that
        // Alpha is absent when the app handles the result.
        shadowOf(context.getPackageManager()).removePackage("com.alpha");
        joinNewThreads(() -> shadowOf(activity).receiveResult(again, Activity.RESULT_OK, null));
        assertNull(actionMode(grid()));
        reloadGrid("Beta", "Gamma");
    }

    @Test
    public void addShortcutBroadcastsTheSelectedApp() {
        start();
        item(1).performLongClick();
        clickAction(grid(), R.id.menu_add_short_cut);

        // The shortcut goes out as a broadcast; the latest one is the one just sent.
        List<Intent> broadcasts = shadowOf((Application) context).getBroadcastIntents();
        Intent shortcut = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Beta", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(new ComponentName("com.beta", "com.beta.Beta"), launch.getComponent());
        assertNull(actionMode(grid()));
    }

    @Test
    public void ownOrderDragSavesTheOrderAndADropInPlaceSelects() {
        // Sort order 3 lets rows be dragged and stores the order in own_order.
        prefs().edit().putInt("sort_order", 3).commit();
        start();
        // Dropping a row on itself counts as a tap and selects it, leaving one app selected.
        drag(gridView(), item(1), item(1));
        assertEquals(1, ((AppListAdapter) gridView().getAdapter()).getSelectedItemCount());

        // Moving Alpha from the first place to the last gives Beta, Gamma, Alpha, which must match
        // both the grid and the provider's own_order column.
        joinNewThreads(() -> drag(gridView(), item(0), item(2)));
        assertEquals(List.of("Beta", "Gamma", "Alpha"), shownApps());
        assertEquals(List.of("Beta", "Gamma", "Alpha"), column(AppInfoColumns.CONTENT_URI, AppInfoColumns.APP_INFO_APP_NAME, null, "own_order"));
        // The selection moved with the drag: Beta, not the app now where Beta was
        clickAction(grid(), R.id.menu_add_short_cut);
        List<Intent> broadcasts = shadowOf((Application) context).getBroadcastIntents();
        assertEquals("Beta", broadcasts.get(broadcasts.size() - 1).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void sortOrderDialogStoresTheChoiceAndReloadsTheGrid() {
        start();
        clickMenu(R.id.menu_sort_order);
        AlertDialog dialog = (AlertDialog) dialog(SortOrderDialogFragment.class).getDialog();
        // Four sort orders to choose from.
        assertEquals(4, dialog.getListView().getCount());
        // Choosing option 1 stores 1 and reloads. With these apps the grid becomes Alpha, Gamma,
        // Beta, the order of install dates 300, 200 and 100.
        shadowOf(dialog).clickOnItem(1);

        assertEquals(1, prefs().getInt("sort_order", 0));
        waitFor(() -> shownApps().equals(List.of("Alpha", "Gamma", "Beta")));
        assertEquals(List.of("Alpha", "Gamma", "Beta"), shownApps());
    }

    @Test
    public void hiddenAppsDialogListsHiddenFirstAndAppliesToggles() {
        start();
        // Hides Beta behind the grid's back, so the dialog has to read the hidden state from the
        // provider.
        AppProviderApi.hideApps(context, new long[]{appId("Beta")}, true);
        clickMenu(R.id.menu_hidden_apps);
        HiddenAppsDialogFragment dialog = dialog(HiddenAppsDialogFragment.class);
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // Rows load in the background; the wait ends once all three are laid out.
        waitFor(() -> list.getChildCount() == 3);

        // The hidden app comes first and is shown checked.
        CheckedTextView first = (CheckedTextView) list.getChildAt(0);
        assertEquals("Beta", first.getText().toString());
        assertTrue(first.isChecked());
        // Row 0 unchecks Beta, showing it again, and row 2 checks Gamma, hiding it, so the grid
        // becomes Alpha and Beta.
        shadowOf((AlertDialog) dialog.getDialog()).clickOnItem(0);
        shadowOf((AlertDialog) dialog.getDialog()).clickOnItem(2);
        joinNewThreads(() -> clickButton(dialog, DialogInterface.BUTTON_POSITIVE));

        reloadGrid("Alpha", "Beta");
    }

    /**
     * The label manager's list, which is only present while that fragment is shown.
     */
    private DragListView labelList() {
        return shown().getView().findViewById(R.id.label_list);
    }

    @Test
    public void manageLabelsAddsLabelsButRefusesEmptyAndReservedNames() {
        start();
        clickMenu(R.id.menu_manage_labels);
        // The menu item swaps the grid for the label manager in the same container and sets the
        // title.
        assertTrue(shown() instanceof ManageLabelsFragment);
        assertEquals("Manage labels", activity.getSupportActionBar().getTitle());
        RecyclerView rows = labelList().getRecyclerView();
        int dividers = 0;
        // Counts divider decorations to catch one being added twice, which would draw doubled
        // lines.
        for (int i = 0; i < rows.getItemDecorationCount(); i++) {
            dividers += rows.getItemDecorationAt(i) instanceof HorizontalDividerItemDecoration ? 1 : 0;
        }
        assertEquals(1, dividers);

        clickMenu(R.id.menu_add_label);
        // Each attempt opens a new dialog; an empty name is refused with its own toast.
        enterLabel(AddLabelDialogFragment.class, "");
        assertEquals(context.getString(R.string.error_add_label_empty), ShadowToast.getTextOfLatestToast());
        clickMenu(R.id.menu_add_label);
        // Refused though typed in lower case, as a name clashing with the reserved All entry.
        enterLabel(AddLabelDialogFragment.class, "all");
        assertEquals(context.getString(R.string.error_invalid_label), ShadowToast.getTextOfLatestToast());
        clickMenu(R.id.menu_add_label);
        enterLabel(AddLabelDialogFragment.class, "Work");
        waitFor(() -> names(labelList()).equals(List.of("Work")));
        assertEquals(List.of("Work"), names(labelList()));

        // Home leaves the label manager, shows the grid again and brings back the top bar.
        clickMenu(android.R.id.home);
        assertTrue(shown() instanceof AppListFragment);
        assertEquals(View.VISIBLE, topBar().getVisibility());
    }

    @Test
    public void manageLabelsReordersRenamesAndDeletes() {
        AppProviderApi.addLabel(context, "Work");
        AppProviderApi.addLabel(context, "Games");
        start();
        TestApps.setLabel("Work", AppInfoColumns.APP_INFO_APP_NAME, "Alpha");
        clickMenu(R.id.menu_manage_labels);
        // Games comes before Work in the manager's list at first.
        waitFor(() -> names(labelList()).equals(List.of("Games", "Work")));

        // In the manager a plain tap selects Games and starts the contextual bar.
        item(labelList(), 0).performClick();
        // The drag starts from the row's grab handle, not the row, and moving Games below Work is
        // saved as label_order Work, Games.
        joinNewThreads(() -> drag(labelList(), item(labelList(), 0).findViewById(R.id.grab_handle), item(labelList(), 1)));
        assertEquals(List.of("Work", "Games"), column(LabelColumns.CONTENT_URI, LabelColumns.LABEL_NAME, null, "label_order"));

        // Games, selected before the drag, is renamed where it now stands
        clickAction(shown(), R.id.menu_rename_label);
        // Games, now Fun, keeps the selection; the rename ends the action mode.
        enterLabel(RenameLabelDialogFragment.class, "Fun");
        assertNull(actionMode(shown()));

        // Row 0 is now Work; deleting it must also remove it from Alpha.
        item(labelList(), 0).performLongClick();
        clickAction(shown(), R.id.menu_delete_labels);
        joinNewThreads(() -> clickButton(dialog(DeleteLabelsDialogFragment.class), DialogInterface.BUTTON_POSITIVE));
        assertEquals(List.of("Fun"), column(LabelColumns.CONTENT_URI, LabelColumns.LABEL_NAME, null, null));
        assertEquals(List.of(), appsWith("Work"));
    }

    /**
     * Starts Settings for a result, then builds the settings activity from the same intent.
     */
    private SettingsActivity openSettings() {
        clickMenu(R.id.menu_settings);
        // peek leaves the request queued, so settingsResultAppliesColumnsAndColours can still take
        // it to deliver the result.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
    }

    private static SettingsFragment settingsFragment(SettingsActivity settings) {
        // Settings uses the platform fragment manager, not the support one, and holds its fragment
        // in android.R.id.content.
        return (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsResultAppliesColumnsAndColours() {
        start();
        SettingsActivity settings = openSettings();
        SettingsFragment fragment = settingsFragment(settings);
        ((ListPreference) fragment.findPreference("grid_columns")).setValue("6");
        fragment.onPreferenceClick(fragment.findPreference("background_color_preference"));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) ((ViewGroup) shadowOf(picker).getView()).getChildAt(2)).setProgress(0x33);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int color = PreferenceManager.getDefaultSharedPreferences(context).getInt("background_color_preference", 0);
        assertEquals(0x33, (color >> 16) & 0xFF);
        // Settings sets result code 1 after a change, which the main screen acts on.
        assertEquals(1, shadowOf(settings).getResultCode());

        // Hands the result back to the main screen, which rebuilds the grid with six columns and
        // the new background colour.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 1, null);
        waitFor(() -> shownApps().size() == 3);
        assertEquals(6, ((GridLayoutManager) gridView().getRecyclerView().getLayoutManager()).getSpanCount());
        assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.container).getBackground()).getColor());
    }

    @Test
    public void settingsSyncsWithTheSystemAndShowsTheLicences() {
        start();
        // After start(), Delta is installed and Beta removed, so the provider and the system now
        // differ.
        TestApps.install("com.delta", false, 400, "com.delta.Delta");
        shadowOf(context.getPackageManager()).removeActivity(new ComponentName("com.beta", "com.beta.Beta"));
        shadowOf(context.getPackageManager()).removePackage("com.beta");
        SettingsActivity settings = openSettings();
        SettingsFragment fragment = settingsFragment(settings);

        // Sync runs in the background and brings app_info in line with the system: Beta gone,
        // Delta added.
        fragment.onPreferenceClick(fragment.findPreference("system_sync"));
        waitFor(() -> appsWith("All").equals(List.of("Alpha", "Delta", "Gamma")));
        assertEquals(List.of("Alpha", "Delta", "Gamma"), appsWith("All"));

        fragment.onPreferenceClick(fragment.findPreference("open_source"));
        // The licences dialog is looked up in the settings activity's support fragment manager,
        // not the main screen's.
        assertNotNull(dialog(settings.getSupportFragmentManager(), OpenSourceDialogFragment.class));
    }

    @Test
    public void helpShowsWithoutTheFirstTimeNote() {
        // After start() the first start is marked done, so the help opened from the menu hides the
        // first-time note.
        start();
        clickMenu(R.id.menu_help);
        View note = dialog(HelpDialogFragment.class).getDialog().findViewById(R.id.help_first_time_text);
        assertEquals(View.GONE, note.getVisibility());
    }
}
