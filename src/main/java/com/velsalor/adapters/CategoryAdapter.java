/*
 * Shows each category as a card with its name and a nested list of its configs, each list backed
 * by its own ConfigAdapter. Clicks on any config row are passed up to the one listener set with
 * setOnItemClickListener, and the text color comes from the current AppConfig at bind time.
 */
package com.velsalor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsalor.R;
import com.config.helper.AppConfigHelper;
import com.config.helper.ConfigHelper;
import com.config.models.AppConfig;
import com.config.models.Category;
import com.config.models.Config;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    private final Context context;
    private AppConfig appConfig;
    private ArrayList<Category> categoryArrayList;
    private OnItemClickListener onItemClickListener;

    public CategoryAdapter(Context ctx, ArrayList<Category> arrayList) {
        context = ctx;
        categoryArrayList = arrayList;
        appConfig = AppConfigHelper.getAppConfig();

        // Any notifyDataSetChanged() call swaps the list for ConfigHelper's current categories, so
        // the list passed to the constructor is used only until the first refresh.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                setCategoryArrayList(ConfigHelper.getCategories());
            }
        });
    }

    @Override
    public int getItemCount() {
        return categoryArrayList.size();
    }


    @Override
    public void onBindViewHolder(@NonNull final CategoryAdapter.ViewHolder holder, int position) {
        Category category = categoryArrayList.get(position);

        // Read again on every bind, so rows pick up a changed app config as they are rebound; with
        // no config or no text color, the text color is left as it is.
        appConfig = AppConfigHelper.getAppConfig();
        String textColor = appConfig != null ? appConfig.getTextColor() : null;

        holder.cardCategory.setCardBackgroundColor(Color.TRANSPARENT);

        if (textColor != null) {
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, such
            // as one without the leading #.
            holder.categoryName.setTextColor(Color.parseColor(textColor));
        }

        holder.categoryName.setText(category.getName());

        // A fresh child adapter and layout manager are made on each bind; the child's listener
        // reads onItemClickListener at click time, so a listener set after binding still gets
        // clicks.
        ConfigAdapter configAdapter = new ConfigAdapter(category.getConfigs());
        holder.configRecycler.setLayoutManager(new LinearLayoutManager(context));
        holder.configRecycler.setAdapter(configAdapter);

        configAdapter.setOnItemClickListener(config -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(config);
            }
        });
    }

    @NonNull
    @Override
    public CategoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
        return new ViewHolder(itemLayoutView);
    }

    public interface OnItemClickListener {
        void onItemClick(Config config);
    }

    /**
     * Does not notify the RecyclerView itself; the observer above calls it while a notify is
     * already running, and other callers must notify on their own.
     */
    public void setCategoryArrayList(ArrayList<Category> categoryArrayList) {
        this.categoryArrayList = categoryArrayList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final RecyclerView configRecycler;
        private final TextView categoryName;
        private final CardView cardCategory;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardCategory = itemView.findViewById(R.id.cardCategory);
            categoryName = itemView.findViewById(R.id.categoryName);
            configRecycler = itemView.findViewById(R.id.configRecycler);
        }
    }
}
