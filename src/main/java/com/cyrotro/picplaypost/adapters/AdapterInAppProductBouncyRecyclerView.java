/*
 * Backs a list of in-app products plus a disclaimer entry. Each InAppItem with null SKU details
 * becomes the disclaimer, and every other item becomes a product card driven by an
 * ItemSubscriptionViewModel. Because getItemViewType returns the position, onCreateViewHolder
 * receives the position as viewType and picks the layout from that item. Product cards send clicks
 * to the caller's listener. The disclaimer's links go to the internal clickListener, which
 * animates the view and opens the terms or privacy screen.
 */
package com.cyrotro.picplaypost.adapters;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.SkuDetails;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.databinding.ItemInappDisclaimerBinding;
import com.cyrotro.picplaypost.databinding.ItemInappProductBinding;
import com.cyrotro.picplaypost.manager.ApplicationCache;
import com.cyrotro.picplaypost.ui.PrivacyPolicyActivity;
import com.cyrotro.picplaypost.ui.TermsOfServiceActivity;
import com.cyrotro.picplaypost.ui.anim.AnimBuilder;
import com.cyrotro.picplaypost.utils.IOnClickListener;
import com.cyrotro.picplaypost.utils.billing.SkuDetailsExtended;
import com.cyrotro.picplaypost.viewmodel.ItemSubscriptionViewModel;

import java.util.List;

public class AdapterInAppProductBouncyRecyclerView
    extends RecyclerView.Adapter {
  //region Fields
  private final LayoutInflater inflater;

  /**
   * Read by position in every callback. The adapter stores the caller's list reference.
   */
  private List<InAppItem> items;
  private IOnClickListener listener;
  //endregion

  //region Instance Creation
  public AdapterInAppProductBouncyRecyclerView(Context context, List<InAppItem> items,
      IOnClickListener listener) {
    this.inflater = LayoutInflater.from(context);
    this.items = items;
    this.listener = listener;
  }
  //endregion

  private final IOnClickListener clickListener = new IOnClickListener() {
    @Override public void onClick(View view) {
      AnimBuilder.getInstance()
          .addAlphaAnimator(200, 0, view, 1f, .7f, .4f, .7f, 1f)
          .play()
          .start();

      Context context = view.getContext();

      switch (view.getId()) {
        case R.id.disclaimer_website_link:
          context.startActivity(new Intent(context, TermsOfServiceActivity.class));
          break;

        case R.id.disclaimer_privacy_link:
          context.startActivity(new Intent(context, PrivacyPolicyActivity.class));
          break;

        default:
          break;
      }
    }
  };

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder viewHolder = null;

    // viewType equals the position here, so this indexes the item being created. Null details
    // select the disclaimer layout.
    if (items.get(viewType).details == null) {
      ItemInappDisclaimerBinding binding =
          DataBindingUtil.inflate(inflater, R.layout.item_inapp_disclaimer, parent, false);
      binding.setClickListener(clickListener);

      viewHolder = new Holder(binding.getRoot(), true);
    } else {
      ItemInappProductBinding binding =
          DataBindingUtil.inflate(inflater, R.layout.item_inapp_product, parent, false);
      binding.setClickListener(listener);

      // The PRO.EDITING flag is read once per created holder and stored with it.
      boolean proEditing = ApplicationCache.getInstance().getBoolean("PRO.EDITING");

      // Each product binding gets its own view model, which Holder.getViewModel later reads back
      // from the binding.
      binding.setSubscriptionModel(new ItemSubscriptionViewModel());
      viewHolder = new Holder(binding.getRoot(), proEditing);
    }

    return viewHolder;
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    Context context = inflater.getContext();
    SkuDetails details = items.get(position).details;

    // A holder with non-null details was created for this same position, so getViewModel finds the
    // product binding's model.
    if (details != null) {
      ItemSubscriptionViewModel viewModel = ((Holder) holder).getViewModel();

      details.getSku();
      String sku = details.getSku();
      boolean isSelected =
          (details instanceof SkuDetailsExtended) && ((SkuDetailsExtended) details).isSelected();

      viewModel.setLoading(true);
      viewModel.setSelected(isSelected);

      // The subtitle reads as the begins-from text, a space, the price, a slash, the period and an
      // asterisk. A SKU matching neither plan leaves caption null and the subtitle without a
      // period before the asterisk.
      String caption = null;
      StringBuffer textBuffer = new StringBuffer();
      textBuffer.append(context.getResources().getString(R.string.billing_inapp_detail_begins_from))
          .append(" ")
          .append(details.getPrice())
          .append("/");
      StringBuffer buttonBuffer = new StringBuffer();
      int duration = R.color.primary_blue_grey;

      bindEmpty(holder.itemView);

      boolean subscribed = false;
      // Only the yearly SKU is marked subscribed, gets button text and uses the white color
      // resource. duration holds a color resource id, not a time.
      if (sku.contains("pro_editing_yearly")) {
        caption = context.getResources().getString(R.string.billing_caption_pro_yearly);
        subscribed = true;
        textBuffer.append(context.getResources().getString(R.string.subscription_period_year));
        buttonBuffer.append(context.getResources().getString(R.string.billing_inapp_purchase_subscribe))
            .append(" ")
            .append(context.getResources().getString(R.string.subscription_trial_period));
        duration = R.color.white;
      } else if (sku.contains("pro_editing_monthly")) {
        caption = context.getResources().getString(R.string.billing_caption_pro_monthly);
        subscribed = false;
        textBuffer.append(context.getResources().getString(R.string.subscription_period_month));
        buttonBuffer.append("");
      }

      textBuffer.append("*");

      viewModel.setCaption(caption);
      viewModel.setSubtitle(textBuffer.toString());
      viewModel.setButtonText(buttonBuffer.toString());
      viewModel.setSubscribed(subscribed);
      viewModel.setDuration(duration);
      viewModel.setPrice(details.getSku());
      viewModel.setBadgeCount(position);
      viewModel.setType(details.getType());
      viewModel.reset();
    } else {
      bindDisclaimer(holder.itemView);
    }
  }

  @Override public int getItemCount() {
    return items.size();
  }

  /**
   * The terms title is parsed as HTML and given LinkMovementMethod so links inside it respond to
   * taps.
   */
  private void bindDisclaimer(View view) {
    Context context = inflater.getContext();
    ItemInappDisclaimerBinding disclaimerBinding = DataBindingUtil.getBinding(view);
    Spanned terms = Html.fromHtml(context.getResources().getString(R.string.settings_license_terms));
    disclaimerBinding.titleView.setMovementMethod(LinkMovementMethod.getInstance());
    disclaimerBinding.titleView.setText(terms);

    disclaimerBinding.firstLine.setText(
        context.getResources().getString(R.string.billing_inapp_disclaimer_first_line));
    disclaimerBinding.secondLine.setText(
        context.getResources().getString(R.string.billing_inapp_disclaimer_second_line));
    disclaimerBinding.thirdLine.setText(
        context.getResources().getString(R.string.billing_inapp_disclaimer_third_line));
    disclaimerBinding.fourthLine.setText(
        context.getResources().getString(R.string.billing_inapp_disclaimer_fourth_line));
    disclaimerBinding.fifthLine.setText(
        context.getResources().getString(R.string.billing_inapp_disclaimer_fifth_line));
    disclaimerBinding.sixthLine.setText(
        context.getResources().getString(R.string.billing_inapp_disclaimer_sixth_line));
  }

  private void bindEmpty(View view) {
  }

  /**
   * Each position gets its own view type, so a holder is reused only at the position it was
   * created for. This keeps the disclaimer-or-product choice made in onCreateViewHolder consistent
   * with onBindViewHolder while the list is unchanged.
   */
  @Override public int getItemViewType(int position) {
    return position;
  }

  public static class InAppItem {
    private SkuDetails details;
    private int position;

    public InAppItem(SkuDetails details, int position) {
      this.details = details;
      this.position = position;
    }
  }

  /**
   * Keeps the PRO.EDITING flag captured when the holder was created.
   */
  private class Holder extends RecyclerView.ViewHolder {
    boolean proEditing;

    public Holder(View itemView, boolean proEditing) {
      super(itemView);
      this.proEditing = proEditing;
    }

    /**
     * Returns null for the disclaimer holder, whose binding is not a product binding.
     */
    public ItemSubscriptionViewModel getViewModel() {
      //noinspection ConstantConditions
      ViewDataBinding binding = DataBindingUtil.getBinding(this.itemView);
      if (binding instanceof ItemInappProductBinding) {
        return ((ItemInappProductBinding) binding).getSubscriptionModel();
      }

      return null;
    }
  }
}
