/*
 * Binds one row per Config, showing its name, description and mode in colors from the current
 * AppConfig, plus an icon loaded with Glide. The icon falls back through three levels: the ic_vpn
 * drawable, then the app's default icon, then the config's own icon. Row clicks go to the listener
 * set with setOnItemClickListener.
 */
package com.velsalor.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.velsalor.R;
import com.bumptech.glide.Glide;
import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.config.models.Config;

import java.util.ArrayList;

public class ConfigAdapter extends RecyclerView.Adapter<ConfigAdapter.ViewHolder> {
    private OnItemClickListener onItemClickListener;
    private final ArrayList<Config> configArrayList;
    private AppConfig appConfig;

    public ConfigAdapter(ArrayList<Config> configs) {
        configArrayList = configs;
        appConfig = AppConfigHelper.getAppConfig();
    }

    @Override
    public int getItemCount() {
        return configArrayList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        Config config = configArrayList.get(position);

        // Read again on each bind; an AppConfig must be present here, since its getters are called
        // directly, and null colors leave the views' current colors.
        appConfig = AppConfigHelper.getAppConfig();
        String itemBackgroundColor = appConfig.getAppConfigItemBackgroundColor();
        String textColor = appConfig.getTextColor();

        if (itemBackgroundColor != null) {
            holder.cardConfig.setCardBackgroundColor(Color.parseColor(itemBackgroundColor));
        }

        if (textColor != null) {
            holder.configName.setTextColor(Color.parseColor(textColor));
            holder.configDesc.setTextColor(Color.parseColor(textColor));
            holder.configMode.setTextColor(Color.parseColor(textColor));
        }

        holder.configName.setText(config.getName());
        holder.configDesc.setText(config.getDescription());
        holder.configMode.setText(config.getConfig_mode());

        // A show_config_mode of 0 hides the mode label; any other value shows it.
        holder.configMode.setVisibility(appConfig.getShow_config_mode() == 0 ? View.GONE : View.VISIBLE);

        // A recycled row drops the previous config's icon and starts again from the layout's one.
        Glide.with(holder.itemView.getContext()).clear(holder.configImage);
        holder.configImage.setImageResource(R.drawable.ic_vpn);

        //default image
        if (appConfig != null && appConfig.getDefaultConfigIcon() != null && !appConfig.getDefaultConfigIcon().isEmpty()) {
            // The text before the first underscore becomes a folder: "flags_x.png" loads
            // "flags/flags_x.png", while a name with no underscore, such as "vpn.png", becomes
            // "vpn.png/vpn.png".
            String imageDir = appConfig.getDefaultConfigIcon().split("_")[0];
            String path = imageDir + "/" + appConfig.getDefaultConfigIcon();

            Glide.with(holder.itemView.getContext())
                    .load(path)
                    .into(holder.configImage);
        }

        //icon image
        if (config.getIcon_image() != null && !config.getIcon_image().isEmpty()) {
            String imageName = config.getIcon_image();
            String imageDir = imageName.split("_")[0];
            String path = imageDir + "/" + imageName;

            // A second Glide request into the same ImageView replaces the default-icon request, so
            // a config's own icon wins when both are set.
            Glide.with(holder.itemView.getContext())
                    .load(path)
                    .into(holder.configImage);
        }

        // The handler captures this position's config, so it is set again on every bind of a
        // recycled row.
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(config);
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_config, parent, false);
        return new ViewHolder(itemLayoutView);
    }

    public interface OnItemClickListener {
        void onItemClick(Config config);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView configImage;
        private final TextView configName;
        private final TextView configDesc;
        private final TextView configMode;
        private final CardView cardConfig;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            configImage = itemView.findViewById(R.id.configImage);
            configName = itemView.findViewById(R.id.configName);
            configDesc = itemView.findViewById(R.id.configDesc);
            configMode = itemView.findViewById(R.id.configMode);
            cardConfig = itemView.findViewById(R.id.cardConfig);
        }
    }
}
