package com.velritix.ane.AirTWShare.Matrimony;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JMatAlbumData;
import com.velritix.ane.AirTWShare.R;

/**
 * One page of MatManagePicsActivity's pager: a photo of the profile's album.
 */
public class MatPicFragment extends Fragment {
    private static final String KEY_ALBUM_IMAGE = "album_image";

    JMatAlbumData.JMatAlbumImage image;

    public static MatPicFragment createInstance(JMatAlbumData.JMatAlbumImage image) {
        MatPicFragment fragment = new MatPicFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ALBUM_IMAGE, image);
        fragment.setArguments(args);
        return fragment;
    }

    public MatPicFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        image = getArguments().getParcelable(KEY_ALBUM_IMAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mat_pic, container, false);
        NetworkImageView iv = (NetworkImageView) v.findViewById(R.id.imagePic);
        iv.setImageUrl(image.imagepath, Extension.getImageLoader(getActivity()));
        return v;
    }
}
