package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        CategoriesActivity categories = AppDriver.startApp();
        android.widget.TextView title = (android.widget.TextView) AppDriver.row(categories, R.id.recyclerView, 0).findViewById(R.id.tv_title);
        assertEquals("مقدمة", title.getText().toString());
    }
}
