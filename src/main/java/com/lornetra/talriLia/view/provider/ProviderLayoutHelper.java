/*
 * Shows or hides a provider's network badge image and name according to the provider's best
 * carrier category.
 */
package com.lornetra.talriLia.view.provider;

import android.view.View;
import android.widget.TextView;

import com.lornetra.talriLia.providers.models.Provider;
import com.lornetra.talriLia.ui.common.RemoteImageView;

public class ProviderLayoutHelper {

    public static void setNarrowNetworkCategoryIcon(boolean networkCategoriesEnabled, Provider provider,
                                                    RemoteImageView networkImageView, TextView networkNameView) {

        // When the feature is off, neither view is touched, so they keep whatever visibility they
        // already had.
        if (networkCategoriesEnabled) {
            if (provider.getCarrierBestCategoryId() > 0) {
                String imageUrl = "";
                // Ids 1 to 4 each pick a matching badge image. Any other positive id keeps the URL
                // as it was first set, yet still shows the name and both views.
                switch (provider.getCarrierBestCategoryId()) {
                    case 1:
                        imageUrl = "https://www.health-guide.example/assets/web/carrier/network_1.png";
                        break;
                    case 2:
                        imageUrl = "https://www.health-guide.example/assets/web/carrier/network_2.png";
                        break;
                    case 3:
                        imageUrl = "https://www.health-guide.example/assets/web/carrier/network_3.png";
                        break;
                    case 4:
                        imageUrl = "https://www.health-guide.example/assets/web/carrier/network_4.png";
                        break;
                    default:
                        break;
                }

                networkImageView.setImageURI(imageUrl);
                networkNameView.setText(provider.getCarrierBestCategoryName());

                networkImageView.setVisibility(View.VISIBLE);
                networkNameView.setVisibility(View.VISIBLE);
            } else {
                networkImageView.setVisibility(View.GONE);
                networkNameView.setVisibility(View.GONE);
            }
        }
    }
}
