/*
 * Holds the views of one alert panel, looked up by id from the given root, plus the alert image
 * height in pixels read from a dimension resource. The close button hides the whole panel and
 * drops the image bitmap, so a dismissed alert no longer keeps its image in memory.
 */
package com.selvozo.onlinecopies;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvozo.app.R;

public final class AlertViewHolder {

    final ViewGroup root;
    final Button actionButton;
    final ImageView image;
    final TextView text;
    final TextView subText;
    final int imageHeight;

    public AlertViewHolder(ViewGroup root) {
        this.root = root;
        image = (ImageView) root.findViewById(R.id.alertImage);
        text = (TextView) root.findViewById(R.id.alertText);
        subText = (TextView) root.findViewById(R.id.alertSubText);
        actionButton = (Button) root.findViewById(R.id.alertActionButton);
        imageHeight = image.getResources().getDimensionPixelSize(R.dimen.alert_image_height);
        Button closeButton = (Button) root.findViewById(R.id.alertCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertViewHolder.this.root.setVisibility(View.GONE);
                AlertViewHolder.this.image.setImageBitmap(null);
            }
        });
    }
}
