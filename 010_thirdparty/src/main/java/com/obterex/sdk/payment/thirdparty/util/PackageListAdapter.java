/*
 * Adapts a list of Package objects to list rows. Each getView call reuses or inflates a row, fills
 * the title, price line and highlight text from the package, and styles them from the shared
 * ThemeContext. It then loads the icon through the Volley ImageLoader from NetworkUtils. The
 * layout and view ids are looked up by name in the current activity's resources on every call.
 * Because rows are recycled, every field is overwritten on each call, including clearing the
 * highlight and cancelling an icon request left over from the row's previous package.
 */
package com.obterex.sdk.payment.thirdparty.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.ArrayList;

public class PackageListAdapter extends ArrayAdapter<Package> {
    private final Context context;
    private ArrayList<Package> packages;

    public PackageListAdapter(Context context, ArrayList<Package> objects) {
        // The -1 resource id is only used by ArrayAdapter's own getView, which this class
        // overrides with its own inflation.
        super(context, -1, objects);
        this.context = context;
        // The same list object is given to the superclass, so the rows read here line up with the
        // positions ArrayAdapter counts.
        this.packages = objects;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View packageListItem;
        if(convertView == null){
            // Inflates with the stored context but takes the layout id from the current activity;
            // attachToRoot false leaves attaching the row to the list.
            LayoutInflater inflater = LayoutInflater.from(context);
            packageListItem = inflater.inflate( ResourceUtils.getLayoutId(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_package_list_layout"), parent, false);
        }
        else{
            packageListItem = convertView;
        }

        TextView textViewTitle = (TextView) packageListItem.findViewById(ResourceUtils.getId(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_package_title"));
        TextView textViewDescription = (TextView) packageListItem.findViewById(ResourceUtils.getId(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_package_subtitle"));
        TextView textViewSpecial = (TextView) packageListItem.findViewById(ResourceUtils.getId(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_package_special"));
        NetworkImageView imageViewIcon = (NetworkImageView) packageListItem.findViewById(ResourceUtils.getId(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_package_icon"));



        textViewTitle.setText(packages.get(position).getName());
        textViewTitle.setTextColor(ThemeContext.getInstance().getPaymentWindowTitleColor());
        textViewTitle.setTypeface(ThemeContext.getInstance().getPaymentWindowTitleFontTypeface());
        textViewTitle.setTextSize(ThemeContext.getInstance().getPaymentWindowTitleFontSize());
        // The price line is the real amount, a space, then the currency, e.g. "6.00" and "USD"
        // give "6.00 USD".
        textViewDescription.setText(packages.get(position).getRealAmount() + " " + packages.get(position).getCurrency());
        textViewDescription.setTextColor(ThemeContext.getInstance().getPaymentWindowSubtitleColor());
        textViewDescription.setTypeface(ThemeContext.getInstance().getPaymentWindowSubtitleFontTypeface());
        textViewDescription.setTextSize(ThemeContext.getInstance().getPaymentWindowSubtitleFontSize());

        if (packages.get(position).getShowDiscountStatus() != Package.DiscountStatus.DISABLED){
            if (packages.get(position).getShowDiscountStatus() == Package.DiscountStatus.SHOW_DISCOUNT) {
                // The resource strings are format patterns: the off pattern gets the discount, and
                // the save pattern gets the savings and then the currency. Each pattern must hold
                // matching placeholders.
                textViewSpecial.setText(String.format(ResourceUtils.getString(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_off"), packages.get(position).getDiscount()));
            } else if (packages.get(position).getShowDiscountStatus() == Package.DiscountStatus.SHOW_SAVINGS) {
                textViewSpecial.setText(String.format(ResourceUtils.getString(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_save"), packages.get(position).getSavings(), packages.get(position).getCurrency() ));
            }
        }
        else{
            // Clears text that a recycled row may still show from its previous package.
            textViewSpecial.setText("");
        }
        textViewSpecial.setTextColor(ThemeContext.getInstance().getPaymentWindowSpecialColor());
        textViewSpecial.setTypeface(ThemeContext.getInstance().getPaymentWindowSpecialFontTypeface());
        textViewSpecial.setTextSize(ThemeContext.getInstance().getPaymentWindowSpecialFontSize());

        // Gives NetworkImageView its fallback image for when a URL is absent or still loading.
        imageViewIcon.setDefaultImageResId(ThemeContext.getInstance().getPaymentWindowDefaultPackageIcon());

        if (!packages.get(position).getImageUrl().equals("")) {
            imageViewIcon.setImageUrl(packages.get(position).getImageUrl(), NetworkUtils.getImageLoader());
        }

        // An empty URL shows the default icon directly. Otherwise the default icon serves as both
        // the placeholder and the error image for the request. The request a recycled row still
        // waits on for its previous package is cancelled first, so its late answer stays off this
        // row.
        String url = packages.get(position).getImageUrl();
        // The tag holds the container of this row's last manual request, or null on a fresh row;
        // any other object in the tag would fail this cast.
        ImageLoader.ImageContainer pendingIcon = (ImageLoader.ImageContainer) imageViewIcon.getTag();
        if (pendingIcon != null) {
            pendingIcon.cancelRequest();
        }
        if (!TextUtils.isEmpty(url)) {
            ImageLoader imageLoader = NetworkUtils.getImageLoader();
            imageViewIcon.setTag(imageLoader.get(url, ImageLoader.getImageListener(imageViewIcon, ThemeContext.getInstance().getPaymentWindowDefaultPackageIcon(), ThemeContext.getInstance().getPaymentWindowDefaultPackageIcon())));
            imageViewIcon.setImageUrl(url, NetworkUtils.getImageLoader());
        } else {
            // A null URL makes NetworkImageView drop its own pending request, so a late answer
            // does not overwrite the resource set next.
            imageViewIcon.setImageUrl(null, NetworkUtils.getImageLoader());
            imageViewIcon.setImageResource(ThemeContext.getInstance().getPaymentWindowDefaultPackageIcon());
        }

        return packageListItem;
    }


}
