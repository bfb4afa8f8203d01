/*
 * Shows the share screen at the end of the sky-eraser flow, with no options menu. Its go_to_start
 * button reports GO_TO_START to the host's accept listener, which decides where to go.
 */
package yo.lib.skyeraser.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.locale.RsLocale;

import yo.lib.R;

/**
 * Share fragment implementation.
 */
public class SkyEraserShareFragment extends SkyEraserBaseFragment implements
        View.OnClickListener{

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Wired after super, so the base class's photo-data handling is set up first.
        view.findViewById(R.id.go_to_start).setOnClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // do not show top menu in this fragment
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.share_framgent, container, false);
        return root;
    }

    @Override
    protected String getTitle() {
        return RsLocale.get("Share");
    }

    @Override
    public void onClick(View v) {
        // Every click lands here, but only go_to_start is wired to this listener.
        getOnAcceptListener().onAccept(OnAcceptListener.GO_TO_START);
    }
}
