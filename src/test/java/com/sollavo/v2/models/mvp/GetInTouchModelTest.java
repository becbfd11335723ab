package com.sollavo.v2.models.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.adapter.ContactUsAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetInTouchModelTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private boolean failed;
    private final List<String> captions = new ArrayList<>();

    private void setUp(boolean telephony, int type, String key, Parcelable model) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, telephony);
        final GetInTouchModel touch = new GetInTouchModel(context, new Intent().putExtra("PARCELABLE_SHOW_KEY", type).putExtra(key, model));
        touch.setListener(new GetInTouchModel.GetInTouchModelListener() {
            public void configuredSuccess() {
                touch.generateAdapter();
            }
            public void failedToConfigure() {
                failed = true;
            }
            public void adapterConfigured(ContactUsAdapter adapter) {
                RecyclerView list = new RecyclerView(context);
                list.setLayoutManager(new LinearLayoutManager(context));
                list.setAdapter(adapter);
                list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1000, 2000);
                for (TextView text : AppSupport.find(list, TextView.class)) {
                    captions.add(text.getText().toString());
                }
            }
            public void onItemClick(GetInTouchModel.ContactType id) { }
        });
        touch.setupList();
    }

    private static com.sollavo.core.models.GetInTouchModel values(String json) throws Exception {
        return new com.sollavo.core.models.GetInTouchModel(new JSONObject(json));
    }

    private static String s(int id) {
        return LocaleUtils.getInstance().getString(id);
    }

    @Test
    public void smsAndCallNeedTelephonyAsWellAsTheirValue() throws Exception {
        String all = "{\"sms\":\"1\",\"phone\":\"2\",\"twitter\":\"t\",\"email\":\"e@x\"}";
        setUp(false, 0, "GET_IN_TOUCH_MODEL_KEY", values(all));
        assertEquals(Arrays.asList(s(R.string.tweet_us), s(R.string.email_us)), captions);

        captions.clear();
        setUp(true, 0, "GET_IN_TOUCH_MODEL_KEY", values("{\"sms\":\"\",\"phone\":\"2\",\"email\":\"e@x\"}"));
        assertEquals(Arrays.asList(s(R.string.call_the_show), s(R.string.email_us)), captions);
    }

    @Test
    public void aShowGivesItsContactValuesAndAShowWithoutThemFails() throws Exception {
        setUp(true, 1, "SHOW_MODEL_KEY", new ShowModel(new JSONObject("{\"id\":\"s1\",\"name\":\"Morning\",\"getInTouch\":{\"sms\":\"1\"}}")));
        assertEquals(Arrays.asList(s(R.string.text_us)), captions);

        setUp(true, 1, "SHOW_MODEL_KEY", new ShowModel(new JSONObject("{\"id\":\"s2\",\"name\":\"Night\"}")));
        assertTrue(failed);
    }

    @Test
    public void anUnknownModelTypeFails() throws Exception {
        setUp(true, 2, "GET_IN_TOUCH_MODEL_KEY", values("{\"sms\":\"1\"}"));
        assertTrue(failed);
        assertTrue(captions.isEmpty());
    }
}
