/*
 * Mirrors the VPN log as a list, keeping only entries whose level number is at most INFO's. It
 * starts from the existing log buffer, then receives new entries and clears as a VpnStatus log
 * listener. Those callbacks are posted to the handler, so items changes and the list is notified
 * on that handler's thread. Each row shows the entry's time and its text rendered as HTML.
 */
package com.velsalor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velsalor.R;
import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.pridevik.LogItem;
import com.pridevik.VpnStatus;

import java.util.ArrayList;

public class LoggerAdapter extends RecyclerView.Adapter<LoggerAdapter.ViewHolder> implements VpnStatus.LogListener {

    private final ArrayList<LogItem> items = new ArrayList<>();
    private final Handler handler;
    private final Context context;
    private final AppConfig appConfig;

    public LoggerAdapter(Context context) {
        this.context = context;
        // The no-argument Handler uses the constructing thread's Looper, so build this adapter on
        // the main thread. It is set before the listener is added, which may call it at once.
        this.handler = new Handler();
        VpnStatus.addLogListener(this);
        items.clear();
        for (LogItem item : VpnStatus.getlogbuffer()) {
            if (item.getLogLevel().getInt() <= VpnStatus.LogLevel.INFO.getInt()) {
                items.add(item);
            }
        }

        appConfig = AppConfigHelper.getAppConfig();
    }

    private String getTime(long logTime) {
        // "hh" is the 12-hour clock with no AM/PM marker, so a log at 13:05:09 shows as
        // "01:05:09".
        return DateFormat.format("hh:mm:ss", logTime).toString();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void newLog(LogItem log) {
        // Uses the same level filter as the constructor applies to the buffer, so old and new
        // entries follow one rule.
        handler.post(() -> {
            if (log.getLogLevel().getInt() <= VpnStatus.LogLevel.INFO.getInt()) {
                items.add(log);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        LogItem log = items.get(position);

        String logTime = getTime(log.getLogtime());
        String message = null;
        // If the message cannot be built, the exception is logged and the row keeps whatever a
        // recycled holder showed before.
        try {
            message = String.format("[%s] - %s", logTime, log.getString(context));
        } catch (Exception e) {
            VpnStatus.logException(e);
            return;
        }

        Spanned sp;
        // Html.fromHtml(String) is deprecated from API 24 (N), where the overload with flags is
        // used; older devices keep the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sp = Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT);
        } else {
            sp = Html.fromHtml(message);
        }

        holder.loggerMessage.setText(sp);

        // The color comes from the AppConfig read in the constructor, so this adapter does not see
        // later changes.
        if (appConfig != null && appConfig.getTextColor() != null)
            holder.loggerMessage.setTextColor(Color.parseColor(appConfig.getTextColor()));
    }

    @Override
    public void onClear() {
        handler.post(() -> {
            items.clear();
            notifyDataSetChanged();
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.logger_item, parent, false);
        return new ViewHolder(itemLayoutView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView loggerMessage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            loggerMessage = itemView.findViewById(R.id.loggerMessage);
        }
    }
}
