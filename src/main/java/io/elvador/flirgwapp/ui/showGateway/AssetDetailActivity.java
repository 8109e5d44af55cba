/*
 * Shows one asset in two tabs, an info page and a status page, and lets the user rename or delete
 * it from a popup menu. The gateway, group and asset come in through static fields that the caller
 * sets before the screen starts. onCreate copies these into the two fragments' static fields
 * before creating the fragments. Renaming updates the shared asset object and the title, then asks
 * the info fragment to refresh. Deleting removes the asset from the gateway and returns a result
 * code, and results from child screens decide whether this screen closes or the gateway
 * configuration is saved.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRAsset;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.dataModel.FLIRGroup;
import io.elvador.flirgwapp.dataModel.ModuleBrigde;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.common.CustomImageButton;
import io.elvador.flirgwapp.ui.common.EditTextDialog;
import io.elvador.flirgwapp.ui.common.MyDialog;

public class AssetDetailActivity extends BaseActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener{
    TextView tvTitle;
    TabLayout tabLayout;
    ViewPager viewPager;
    CustomImageButton btnMenu;

    FragmentAssetInfo fragmentAssetInfo;
    FragmentAssetStatus fragmentAssetStatus;

    /**
     * AssetListActivity.showAssetDetail sets these three fields before starting this screen; asset
     * must be non-null when onCreate runs because the title is read from it there.
     */
    static FLIRGateway gateway;
    static FLIRGroup group;
    static FLIRAsset asset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_detail);

        btnMenu = (CustomImageButton) findViewById(R.id.btnMenu);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tvTitle = (TextView) findViewById(R.id.tvTitle);

        btnMenu.setOnClickListener(this);


        MyViewPagerAdapter adapter = new MyViewPagerAdapter(getSupportFragmentManager());
        // The fragments receive the selected objects through their static fields rather than
        // constructor arguments, so these are assigned before each fragment object is created.
        FragmentAssetInfo.gateway = gateway;
        FragmentAssetInfo.group = group;
        FragmentAssetInfo.asset = asset;
        fragmentAssetInfo = new FragmentAssetInfo();
        adapter.addFragment(fragmentAssetInfo, getString(R.string.INFO));

        FragmentAssetStatus.asset = asset;
        fragmentAssetStatus = new FragmentAssetStatus();
        adapter.addFragment(fragmentAssetStatus, getString(R.string.STATUS));
        viewPager.setAdapter(adapter);

        // Builds the tabs from the pager's adapter, so it has to run after setAdapter.
        tabLayout.setupWithViewPager(viewPager);
        tvTitle.setText(asset.getName());
    }

    @Override
    public void onClick(View v) {
        // The themed context gives the popup the look from popupMenuStyle; the chosen item is
        // handled in onMenuItemClick through the listener set below.
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.popupMenuStyle);
        PopupMenu popup = new PopupMenu(ctw, v);
        popup.getMenuInflater().inflate(R.menu.menu_asset_detail, popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                showEditTextDialog();
                break;
            case R.id.delete:
                showNormalDialog();
                break;
        }
        // Returning false reports the click as not consumed; the edit and delete items have
        // already opened their dialogs by then.
        return false;
    }

    /**
     * The dialog starts with the current asset name. Save stores the text as entered, even when
     * empty, in the title view and the asset, then calls FragmentAssetInfo.resetAssetName so the
     * info tab shows it too.
     */
    public void showEditTextDialog(){
        final EditTextDialog myDialog= new EditTextDialog(AssetDetailActivity.this);
        myDialog.setTitle(R.string.editAssetName);
        myDialog.setMessage(R.string.Name);
        myDialog.setName(asset.getName());
        myDialog.setPositiveOnclickListener(R.string.Save, new EditTextDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                TextView textView = findViewById(R.id.tvTitle);
                textView.setText(myDialog.getName());

                // This is the same object that AssetListActivity took from its list and passed to
                // the fragments, so the new name is seen everywhere that holds it.
                AssetDetailActivity.asset.setName(myDialog.getName());
                FragmentAssetInfo.resetAssetName();

                myDialog.dismiss();
            }
        });
        myDialog.setNegativeOnclickListener(R.string.cancel, new EditTextDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                myDialog.dismiss();
            }
        });
        myDialog.show();
    }


    /**
     * The confirmation message has the asset name filled in; only the Delete button goes on,
     * dismissing the dialog before doDeleteAsset runs.
     */
    public void showNormalDialog(){
        final MyDialog removeDlg = new MyDialog(this);
        removeDlg.setTitle("");
        removeDlg.setMessage(getString(R.string.deleteAssetConfirm, asset.getName()));
        removeDlg.setPositiveOnclickListener(R.string.Delete, new MyDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                removeDlg.dismiss();
                doDeleteAsset();
            }
        });
        removeDlg.setNegativeOnclickListener(R.string.cancel, new MyDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                removeDlg.dismiss();
            }
        });
        removeDlg.show();
    }

    void doDeleteAsset(){
        // The asset is removed from the gateway's data before the result is set and the screen
        // closes.
        gateway.deleteAsset(asset);
        // DELETE_ASSET tells AssetListActivity that an asset was deleted. That screen then closes too
        // if its group has no assets left.
        setResult(UiResult.DELETE_ASSET);
        finish();
    }

    @Override
    public void onBackClicked(View v) {
        // Closing here sets no result, so the list screen gets the default cancelled code and does
        // not take the delete path.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // DELETE_SENSOR from a child screen closes this screen only when the asset has no sensors
        // left. The same code is passed up so the list screen can apply its own empty check.
        if(resultCode == UiResult.DELETE_SENSOR) {
            if(asset.getSensorList().size() == 0){
                setResult(resultCode);
                finish();
            }
        }
        else if(resultCode == UiResult.ALARM_SETUP_CHANGED){
            // ALARM_SETUP_CHANGED saves the gateway configuration and keeps this screen open.
            ModuleBrigde.saveConfig(gateway);
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
