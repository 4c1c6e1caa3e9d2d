package me.dm7.barcodescanner.zxing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class ScannerFragment extends Fragment {

    public static final String TAG = "ScannerFragment";

    private ZXingScannerView mScannerView;
    private ZXingScannerView.ResultHandler resultHandler;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mScannerView = new ZXingScannerView(getActivity());
        mScannerView.setFlash(false);
        mScannerView.setAutoFocus(true);
        mScannerView.setResultHandler(resultHandler);
        return mScannerView;
    }

    public void setScanResultHandler(ZXingScannerView.ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        // The handler may be set before the view exists; onCreateView applies the stored one, so
        // both orders work.
        if(mScannerView != null) {
            mScannerView.setResultHandler(this.resultHandler);
        }
    }

    /**
     * Call only after onCreateView, since mScannerView is null until then.
     */
    public void restart(){
        mScannerView.startCamera();
    }

    // The camera is open only while the fragment is resumed, so other apps can use it meanwhile.
    @Override
    public void onResume() {
        super.onResume();
        mScannerView.startCamera(0);
    }

    @Override
    public void onPause() {
        mScannerView.stopCamera();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Releases the camera, should it still be open, whenever the view is torn down.
        mScannerView.stopCamera();
        super.onDestroyView();
    }
}
