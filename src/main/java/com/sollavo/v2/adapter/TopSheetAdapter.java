/*
 * Lists stations in an AdapterView; each row shows a station name and a logo read from that
 * station's map. The row layout comes from setContentView, which has to run before the list asks
 * for its first row. Each row stores its position as its tag, and a click hands that position to
 * the StationSelectedListener.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.utils.LocaleUtils;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;
import java.util.Map;

public class TopSheetAdapter extends BaseAdapter implements View.OnClickListener {

    LayoutInflater inflater;
    ArrayList<Map<String, Object>> stations;
    /**
     * Layout used for each row; it stays 0 until setContentView sets it.
     */
    int resourceId;
    StationSelectedListener listener;
    Context context;

    public TopSheetAdapter(Context context, ArrayList<Map<String, Object>> radios,
            StationSelectedListener listener) {
        stations = radios;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // A recycled row is reused as it is, so every view below is reset on each call rather than
        // only when the row is inflated.
        if (view == null) {
            view = inflater.inflate(resourceId, parent, false);

        }

        TextView textView = view.findViewById(R.id.station_menu_item);
        if (LocaleUtils.getInstance().isRtlLocale())
            textView.setGravity(Gravity.END);
        else
            textView.setGravity(Gravity.START);
        SimpleDraweeView imageView = view.findViewById(R.id.station_image_item);
        View stationChooserDivider = view.findViewById(R.id.stationChooserDivider);
        // The divider is shown only on the row at position 1, and only when the applet ID equals
        // GALATZ; every other row hides it, so recycled rows don't keep a stale divider.
        boolean isGalatz = AppConfigDataStore.getInstance().getAppletID().equals("GALATZ");

        stationChooserDivider
                .setVisibility((position == 1 && isGalatz) ? View.VISIBLE : View.GONE);
        // Station maps are read by the keys StationName and StationLogo, and both values are cast
        // to String.
        textView.setText((String) stations.get(position).get("StationName"));

        // The logo is resized to 39 by 39 pixels while it is decoded.
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse((String) stations.get(position).get("StationLogo")))
                .setResizeOptions(new ResizeOptions(39, 39))
                .build();
        // Passing the old controller lets Fresco reuse it when the row is recycled.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(imageView.getController())
                .setImageRequest(request)
                .build();
        imageView.setController(controller);
        // The tag carries the position to onClick, which reads it back as an Integer.
        view.setTag(position);
        view.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored when no listener was given.
        if (listener != null) {
            listener.onStationSelected((Integer) v.getTag());
        }
    }

    public void setContentView(int layoutResId) {
        resourceId = layoutResId;
    }

    public interface StationSelectedListener {

        void onStationSelected(int stationIndex);

    }

}
