/*
 * Backs a RecyclerView of plugin rows held as StateMessages. reload refills the rows from every
 * installed plugin, each marked state 5. update swaps a new message into the row with the same
 * plugin name, or inserts it at the top. Binding shows the name plus version and the state turned
 * into words by describe. The install listener is a static field, shared by every adapter in the
 * process.
 */
package com.ss.android.dynamicart.homepage;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.flutter.dynamicart.DynamicArt;
import com.bytedance.flutter.dynamicart.manage.PluginInfo;
import com.bytedance.flutter.dynamicart.state.StateMessage;
import com.ss.android.lark.plugin.flutter_meego.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The debug screen's list: each plugin with its version and its last state.
 */
public class HomepageAdapter extends RecyclerView.Adapter<HomepageAdapter.Holder> {

    /** Installs a package the debug screen downloaded (by QR code); set by the host. */
    public interface InstallListener {
        void onInstall(Activity activity, String packageName, String extra, String path);
    }

    /**
     * Static, so it is set for the whole process and stays until replaced, outliving any one
     * adapter or activity.
     */
    private static InstallListener sInstallListener;

    private final Activity mActivity;
    /**
     * Kept only to scroll a newly inserted row into view.
     */
    private final LinearLayoutManager mLayoutManager;
    private final List<StateMessage> mRows = new ArrayList<>();

    public HomepageAdapter(Activity activity, LinearLayoutManager layoutManager) {
        mActivity = activity;
        mLayoutManager = layoutManager;
    }

    public static InstallListener getInstallListener() {
        return sInstallListener;
    }

    public static void setInstallListener(InstallListener listener) {
        sInstallListener = listener;
    }

    /** Lists the installed plugins again. */
    public void reload() {
        mRows.clear();
        for (PluginInfo plugin : DynamicArt.getAllPlugins()) {
            // Every reloaded row starts as state 5, which describe shows as installed.
            mRows.add(StateMessage.create(plugin, 5));
        }
        // All rows were replaced, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    /** Shows a plugin's new state, adding the plugin at the top when it is new to the list. */
    public void update(StateMessage msg) {
        for (int i = 0; i < mRows.size(); i++) {
            // Matched by name alone, so a new version of a listed plugin replaces its row instead
            // of adding a second one.
            if (mRows.get(i).plugin.getPluginName().equals(msg.plugin.getPluginName())) {
                mRows.set(i, msg);
                notifyItemChanged(i);
                return;
            }
        }
        mRows.add(0, msg);
        notifyItemInserted(0);
        // A row inserted at position 0 can land above the visible area; scrolling brings it into
        // view.
        mLayoutManager.scrollToPosition(0);
    }

    /** A state code as words. */
    static String describe(int state) {
        switch (state) {
            case 4:
                return "pending";
            case 5:
                return "installed";
            case 6:
                return "install failed";
            case 7:
                return "in use";
            case 8:
                return "not for this host";
            case 9:
                return "deleted";
            default:
                // Unknown codes fall back to the number, e.g. 3 gives state 3.
                return "state " + state;
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent for its layout params but not attached, since RecyclerView adds
        // item views itself.
        return new Holder(LayoutInflater.from(mActivity).inflate(R.layout.dynamicart_item_plugin, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        StateMessage row = mRows.get(position);
        holder.name.setText(row.plugin.getPluginName() + " " + row.plugin.getPluginVersion());
        holder.state.setText(describe(row.state));
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView state;

        Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.plugin_name);
            state = itemView.findViewById(R.id.plugin_state);
        }
    }
}
