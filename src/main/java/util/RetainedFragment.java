package util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** A fragment without a view that keeps one object across configuration changes. */
public class RetainedFragment extends Fragment {

    private Object data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
