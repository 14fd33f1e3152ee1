/*
 * Fills the rows of the gateway list, one row per Gateway in the given list. Each row shows the
 * gateway name styled from ThemeContext and its logo, fetched through the shared Volley image
 * loader, with a bundled placeholder drawable standing in while the logo loads, when it fails or
 * when no logo URL is given.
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

public class GatewayListAdapter extends ArrayAdapter<Gateway> {
    private final Context context;
    private ArrayList<Gateway> gateways;

    public GatewayListAdapter(Context context, ArrayList<Gateway> gateways) {
        // The resource id passed to the base class is -1 because getView inflates its own row
        // layout and never relies on the base adapter's default inflation.
        super(context, -1, gateways);
        this.context = context;
        this.gateways = gateways;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so every view set below must be overwritten for each
        // position, never only set once.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_gateway_list_layout"), parent, false);
        }

        final TextView textViewTitle =
                (TextView) convertView.findViewById(ResourceUtils.getId(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_gateway_title"));
        final NetworkImageView imageViewIcon =
                (NetworkImageView) convertView.findViewById(ResourceUtils.getId(ContextUtils.getCurrentActivity(), "fp__payment_thirdparty_gateway_icon"));

        // The title's color, typeface and size come from ThemeContext, so setter calls made on the
        // helper before the list is shown take effect here.
        textViewTitle.setText(gateways.get(position).getName());
        textViewTitle.setTextColor(ThemeContext.getInstance().getPaymentWindowTitleColor());
        textViewTitle.setTypeface(ThemeContext.getInstance().getPaymentWindowTitleFontTypeface());
        textViewTitle.setTextSize(ThemeContext.getInstance().getPaymentWindowTitleFontSize());

        final String url = gateways.get(position).getLogo();

        // The placeholder serves as both the loading image and the error image for the logo
        // request. The request a recycled row still waits on for its previous gateway is
        // cancelled first, so its late answer stays off this row.
        ImageLoader.ImageContainer pendingLogo = (ImageLoader.ImageContainer) imageViewIcon.getTag();
        if (pendingLogo != null) {
            pendingLogo.cancelRequest();
        }
        // The container returned by the loader is kept as the view's tag, which lets the next
        // reuse of this row cancel it; setImageUrl then binds the same URL to the view itself.
        if (!TextUtils.isEmpty(url)) {
            ImageLoader imageLoader = NetworkUtils.getImageLoader();
            imageViewIcon.setTag(imageLoader.get(url,
                    ImageLoader.getImageListener(imageViewIcon,
                            ResourceUtils.getDrawableId(ContextUtils.getCurrentActivity(), "fp__payment_placeholder_packages"),
                            ResourceUtils.getDrawableId(ContextUtils.getCurrentActivity(), "fp__payment_placeholder_packages"))));
            imageViewIcon.setImageUrl(url, NetworkUtils.getImageLoader());
        } else {
            imageViewIcon.setImageUrl(null, NetworkUtils.getImageLoader());
            imageViewIcon.setImageResource(
                    ResourceUtils.getDrawableId(ContextUtils.getCurrentActivity(), "fp__payment_placeholder_packages")
            );
        }
        return convertView;
    }
}
