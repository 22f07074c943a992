/*
 * Shows a settings list where position 0 is a header and every later position is a setting row
 * wired to the caller's click listener. Each row is backed by a fresh ItemSettingViewModel. Since
 * getItemViewType returns the position, each holder is created for a single position and keeps
 * that position's ItemSetting. onBindViewHolder then copies that setting into the view model.
 */
package com.cyrotro.picplaypost.adapters;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.databinding.ItemHeaderSettingBinding;
import com.cyrotro.picplaypost.databinding.ItemSettingBinding;
import com.cyrotro.picplaypost.utils.IOnClickListener;
import com.cyrotro.picplaypost.viewmodel.ItemSettingViewModel;

import java.util.List;

public class AdapterSettingsBouncyRecyclerView
    extends RecyclerView.Adapter {

  //region Instance Members
  private final LayoutInflater inflater;
  private List<ItemSetting> items;
  private IOnClickListener listener;
  //endregion

  //region Instance Creation
  public AdapterSettingsBouncyRecyclerView(Context context,
      List<ItemSetting> items,
      IOnClickListener listener) {
    this.inflater = LayoutInflater.from(context);
    this.items = items;
    this.listener = listener;
  }
  //endregion

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder viewHolder = null;

    if (viewType == 0) {
      ItemHeaderSettingBinding binding =
          DataBindingUtil.inflate(inflater, R.layout.item_header_setting, parent, false);
      binding.setViewModel(new ItemSettingViewModel());

      // viewType is the position, so items.get(viewType) is the setting this holder keeps for its
      // whole life.
      viewHolder = new HeaderHolder(binding.getRoot(), items.get(viewType));
    } else {
      ItemSettingBinding binding = DataBindingUtil.inflate(inflater, R.layout.item_setting, parent, false);
      binding.setViewModel(new ItemSettingViewModel());
      binding.setClickListener(listener);

      viewHolder = new ItemHolder(binding.getRoot(), items.get(viewType));
    }

    return viewHolder;
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Binding uses the setting captured in the holder, not items.get(position). The two match
    // because the view type equals the position.
    if (holder instanceof HeaderHolder) {
      HeaderHolder headerHolder = (HeaderHolder) holder;
      ItemSetting setting = headerHolder.setting;

      ItemSettingViewModel viewModel = headerHolder.getViewModel();
      viewModel.setEnabled(true);
      // For the header, the title goes to the description and the subtitle to the url field.
      viewModel.setDescription(setting.title);
      viewModel.setUrl(setting.subtitle);
      viewModel.clear();
    } else if (holder instanceof ItemHolder) {
      ItemHolder itemHolder = (ItemHolder) holder;
      ItemSetting setting = itemHolder.setting;

      ItemSettingViewModel viewModel = itemHolder.getViewModel();

      ItemSettingBinding binding = DataBindingUtil.getBinding(holder.itemView);

      if (binding != null) {
        // Tags the row's root layout with the setting id, so the view carries which setting it
        // shows.
        binding.rootLayout.setTag(setting.id);
      }

      // enabled is a Boolean unboxed here. Both constructors set it to true.
      viewModel.setEnabled(setting.enabled);
      viewModel.setIndex(setting.imageResId);
      viewModel.setTitle(setting.title);
      viewModel.clear();
    }
  }

  @Override public int getItemCount() {
    return items.size();
  }

  @Override public int getItemViewType(int position) {
    return position;
  }

  /**
   * The three-argument constructor gives an empty subtitle. getId exposes the id that rows store
   * as their root layout tag.
   */
  public static class ItemSetting {
    private int id;
    private String title;
    private String subtitle;
    private int imageResId;
    private Boolean enabled;

    public ItemSetting(int id, String title, int imageResId) {
      this.id = id;
      this.title = title;
      this.subtitle = "";
      this.imageResId = imageResId;
      this.enabled = true;
    }

    public ItemSetting(int id, String title, String subtitle, int imageResId) {
      this.id = id;
      this.title = title;
      this.subtitle = subtitle;
      this.imageResId = imageResId;
      this.enabled = true;
    }

    public int getId() {
      return id;
    }
  }

  private class ItemHolder extends RecyclerView.ViewHolder {
    private ItemSetting setting;

    public ItemHolder(View itemView, ItemSetting setting) {
      super(itemView);
      this.setting = setting;
    }

    public ItemSettingViewModel getViewModel() {
      //noinspection ConstantConditions
      ItemSettingBinding binding = DataBindingUtil.getBinding(this.itemView);
      return binding.getViewModel();
    }
  }

  private class HeaderHolder extends RecyclerView.ViewHolder {
    private ItemSetting setting;

    public HeaderHolder(View itemView, ItemSetting setting) {
      super(itemView);
      this.setting = setting;
    }

    public ItemSettingViewModel getViewModel() {
      //noinspection ConstantConditions
      ItemHeaderSettingBinding binding = DataBindingUtil.getBinding(this.itemView);
      return binding.getViewModel();
    }
  }
}
