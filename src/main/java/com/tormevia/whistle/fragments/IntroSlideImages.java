/*
 * Shows one intro picture chosen by the "ImgNum" argument, with 0 to 3 mapping to intro1 through
 * intro4, each decoded through Utils.decodeImageResource with 500 and 500 as its size arguments.
 */
package com.tormevia.whistle.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tormevia.whistle.R;
import com.tormevia.whistle.data.Utils;

public class IntroSlideImages extends Fragment {

    ImageView image;
    int imgNum;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.welcome_image, container, false);
        image = (ImageView) view.findViewById(R.id.ivIntro);

        // Arguments must be set before the view is created, as IntroPagerAdapter does; any number
        // outside 0 to 3 falls to default and leaves the image view as the layout defines it.
        imgNum = getArguments().getInt("ImgNum");

        switch (imgNum) {
            case 0:
                image.setImageBitmap(Utils.decodeImageResource(getResources(),
                        R.drawable.intro1, 500, 500));
                break;

            case 1:
                image.setImageBitmap(Utils.decodeImageResource(getResources(),
                        R.drawable.intro2, 500, 500));
                break;

            case 2:
                image.setImageBitmap(Utils.decodeImageResource(getResources(),
                        R.drawable.intro3, 500, 500));
                break;

            case 3:
                image.setImageBitmap(Utils.decodeImageResource(getResources(),
                        R.drawable.intro4, 500, 500));
                break;

            default:
                break;
        }
        return view;
    }
}
