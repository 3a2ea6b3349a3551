/*
 * Shows a two-wheel dialog for choosing a province and then one of its cities, and reports both
 * names to a listener. A Districts object kept in the fragment's arguments supplies the province
 * names and each province's cities. It also holds the names selected at first, which it turns into
 * positions. setupWheels fills both wheels and makes a province change swap in that province's
 * cities, and submit resolves both positions against the same Districts. Province and Districts
 * carry Gson field names so they can be filled from JSON.
 */
package com.evrodor.dingbox.common.baseWidget.WheelView;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CustomDoubleDataPickDialog extends DialogFragment implements View.OnClickListener {

    private TextView cancelButton;
    private TextView submitButton;
    private WheelView wheel1, wheel2;

    public CustomDoubleDataPickDialog() {
        setArguments(new Bundle());
    }

    /**
     * Stored in the arguments. If the view exists, the wheels are rebuilt now; otherwise
     * onViewCreated does it.
     */
    public void setDistricts(Districts dataList) {
        getArguments().putSerializable("dataList", dataList);
        if (getView() != null) {
            setupWheels();
        }
    }

    private Districts districts;
    private CustomDataListener listener;

    /**
     * Clears the listeners of both wheels.
     */
    @Override
    public void onDestroy() {
        wheel1.setOnItemSelectedListener(null);
        wheel2.setOnItemSelectedListener(null);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.ding_custom_double_data_pick, container, false);

        return view;
    }

    /**
     * Anchors the window to the bottom at full width with a transparent background, and lets a tap
     * outside cancel it.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cancelButton = (TextView) view.findViewById(R.id.btnCancel);
        submitButton = (TextView) view.findViewById(R.id.btnSubmit);
        wheel1 = (WheelView) view.findViewById(R.id.wheel_view_data1);
        wheel2 = (WheelView) view.findViewById(R.id.wheel_view_data2);

        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        setupWheels();
    }

    /**
     * Needs the view and both wheel fields. Reading the Districts back also sets the field that
     * onClick uses.
     */
    private void setupWheels() {

        if (getView() != null) {
            districts = (Districts) getArguments().getSerializable("dataList");

            wheel1.setAdapter(new ArrayWheelAdapter<>(districts.getProvinceNames()));
            wheel1.setCurrentItem(districts.getSelectedProvinceIndex());

            // The city wheel starts on the selected province's cities, which is the same list
            // getSelectedCityIndex searches.
            wheel2.setAdapter(new ArrayWheelAdapter<>(districts.getSelectedCities()));
            wheel2.setCurrentItem(districts.getSelectedCityIndex());

            // A province change replaces the city list and moves the city wheel back to its first
            // entry; only the province wheel has a listener.
            wheel1.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    wheel2.setAdapter(new ArrayWheelAdapter<>(districts.getCities(index)));
                    wheel2.setCurrentItem(0);
                }
            });

            wheel1.setCyclic(false);
            wheel2.setCyclic(false);

        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            dismiss();
        } else if (v.getId() == R.id.btnSubmit) {
            if (listener != null && districts != null) {
                int provinceIndex = wheel1.getCurrentItem();
                int cityIndex = wheel2.getCurrentItem();
                String province = districts.getProvinceNames().get(provinceIndex);
                // The cities are fetched again by province position, so they match the list the
                // city wheel shows after a province change.
                String city = districts.getCities(provinceIndex).get(cityIndex);

                listener.onDataSelected(province, city);
            }

            dismiss();
        }
    }

    public void setListener(CustomDataListener listener) {
        this.listener = listener;
    }

    public interface CustomDataListener {
        void onDataSelected(String province, String city);
    }

    /**
     * One province name and its cities, read from the JSON keys "province" and "cities".
     */
    public static class Province implements Serializable {

        @SerializedName("province")
        public String province;

        @SerializedName("cities")
        public List<String> cities;

        public String getProvince() {
            return province;
        }

        public List<String> getCities() {
            return cities;
        }
    }


    /**
     * All provinces, read from the JSON key "allDistricts", plus the selectedProvince and
     * selectedCity names, which have no JSON key and pick the starting positions.
     */
    public static class Districts implements Serializable {

        @SerializedName("allDistricts")
        public List<Province> provinces;

        @SerializedName("updatedTime")
        public int updatedTime;

        public String selectedProvince;

        public String selectedCity;

        public List<Province> getProvinces() {
            return provinces;
        }

        public void setProvinces(ArrayList<Province> provinces) {
            this.provinces = provinces;
        }

        public int getUpdatedTime() {
            return updatedTime;
        }

        /**
         * The names come in list order, so a position in this list is also a position in
         * provinces.
         */
        public ArrayList<String> getProvinceNames() {

            ArrayList<String> data = new ArrayList<>();

            for (Province p : provinces) {
                data.add(p.getProvince());
            }

            return data;
        }

        /**
         * Casts the stored List, which must therefore be an ArrayList.
         */
        public ArrayList<String> getSelectedCities() {

            return (ArrayList<String>) provinces.get(getSelectedProvinceIndex()).getCities();
        }

        /**
         * index is a position in provinces, such as the province wheel's current item; the stored
         * list must be an ArrayList.
         */
        public ArrayList<String> getCities(int index) {

            return (ArrayList<String>) provinces.get(index).getCities();
        }

        public int getSelectedProvinceIndex() {

            // An empty, null or unknown name maps to 0.
            return TextUtils.isEmpty(selectedProvince) ? 0 : Math.max(0, getProvinceNames().indexOf(selectedProvince));
        }

        public int getSelectedCityIndex() {

            // The city is looked up within the selected province's cities; an empty, null or
            // unknown name gives 0.
            return TextUtils.isEmpty(selectedCity) ? 0 : Math.max(0, provinces.get(getSelectedProvinceIndex()).getCities().indexOf(selectedCity));
        }

        public void setSelectedProvince(String selectedProvince) {
            this.selectedProvince = selectedProvince;
        }

        public void setSelectedCity(String selectedCity) {
            this.selectedCity = selectedCity;
        }
    }
}
