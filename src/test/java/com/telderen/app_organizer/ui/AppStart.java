package com.telderen.app_organizer.ui;

import static com.telderen.app_organizer.TestApps.waitFor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.telderen.app_organizer.TestApps;
import com.telderen.app_organizer.provider.AppProviderConstants.AppInfoColumns;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test (its name keeps it out of `mvn test`): `mvn test -Dtest=AppStart` plays the
 * phone's part, starts the main activity under Robolectric as a first start and writes its screen
 * to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestApps.install("com.example.calendar", false, 1000, "com.example.calendar.Calendar");
        TestApps.install("com.example.camera", true, 2000, "com.example.camera.Camera");
        TestApps.install("com.example.mail", false, 3000, "com.example.mail.Mail");
        TestApps.install("com.example.maps", false, 4000, "com.example.maps.Maps");
        Context context = TestApps.context();

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> !context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE).getBoolean("first_app_start", true));
        // A phone tells the grid's loader, on a child uri of app_info, of the first load's writes;
        // Robolectric tells only the uri written to.
        context.getContentResolver().notifyChange(AppInfoColumns.buildAppInfoForLabelUri("All"), null);
        DragListView grid = (DragListView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        waitFor(() -> grid.getAdapter().getItemCount() == 4);
        waitFor(() -> ((ImageView) grid.getRecyclerView().getChildAt(3).findViewById(R.id.app_item_icon)).getDrawable() != null);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }
}
