/*
 * Lists the assets of one group on one gateway and lets the user open an asset, rename the group
 * or delete it. The gateway and group arrive through static fields set before the screen starts.
 * initView fills the title, the location line and the asset list from them, and runs again on each
 * resume so changes made in the detail screen show up. Opening an asset passes the gateway, group
 * and chosen asset to AssetDetailActivity through its static fields and waits for its result.
 * Delete codes coming back either close this screen too, when the group is empty, or refresh the
 * list.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRAsset;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.dataModel.FLIRGroup;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.addSensor.ListViewAssetAdapter;
import io.elvador.flirgwapp.ui.common.CustomImageButton;
import io.elvador.flirgwapp.ui.common.EditTextDialog;
import io.elvador.flirgwapp.ui.common.MyDialog;

import java.util.List;

public class AssetListActivity extends BaseActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener{
    ListView listView;
    ListViewAssetAdapter adapter;
    CustomImageButton btnMenu;
    TextView tvTitle;
    TextView tvLocation;

    /**
     * Read from group.getAssetList() in initView; the adapter is built from this list in onCreate
     * and clicked positions index into it.
     */
    private List<FLIRAsset> assetList;

    static FLIRGateway gateway;
    static FLIRGroup group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_list);

        btnMenu = (CustomImageButton) findViewById(R.id.btnMenu);
        listView = (ListView) findViewById(R.id.listView);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvLocation = (TextView) findViewById(R.id.tvLocation);

        // Runs before the adapter exists, so assetList is already set when the adapter is built;
        // the null check inside initView skips the refresh on this first call.
        initView();

        btnMenu.setOnClickListener(this);
        adapter = new ListViewAssetAdapter(this, assetList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(onClickListView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so on first start initView runs twice with the same
        // values.
        initView();
    }

    private void initView(){
        tvTitle.setText(group.getName());
        tvLocation.setText(gateway.getName() + "/" + group.getName());

        assetList = group.getAssetList();
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }
    private AdapterView.OnItemClickListener onClickListView = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showAssetDetail(position);
        }
    };

    /**
     * The static fields are set before startActivityForResult because AssetDetailActivity reads
     * them in onCreate; request code 0 is not checked when the result comes back.
     */
    private void showAssetDetail(int pos){
        AssetDetailActivity.gateway = gateway;
        AssetDetailActivity.group = group;
        AssetDetailActivity.asset = assetList.get(pos);
        Intent intent = new Intent(AssetListActivity.this, AssetDetailActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onClick(View v) {
        // The popup is themed with popupMenuStyle and its items come back to onMenuItemClick,
        // which opens either the rename or the delete dialog.
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.popupMenuStyle);
        PopupMenu popup = new PopupMenu(ctw, v);
        popup.getMenuInflater().inflate(R.menu.menu_asset_list, popup.getMenu());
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
        return false;
    }

    /**
     * Renames the group: Save puts the entered text in the title, rebuilds the location line with
     * it and stores it in the shared group object, so the next initView call reads the new name.
     */
    public void showEditTextDialog(){
        final EditTextDialog myDialog= new EditTextDialog(AssetListActivity.this);
        myDialog.setTitle(R.string.editGroupName);
        myDialog.setMessage(R.string.Name);
        myDialog.setName(group.getName());
        myDialog.setPositiveOnclickListener(R.string.Save, new EditTextDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                TextView textView = findViewById(R.id.tvTitle);
                TextView textView2 = findViewById(R.id.tvLocation);

                textView.setText(myDialog.getName());
                textView2.setText(gateway.getName() + " / " + myDialog.getName());

                AssetListActivity.group.setName(myDialog.getName());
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
     * The confirmation message has the group name filled in; Delete dismisses the dialog first and
     * then calls doDeleteGroup.
     */
    public void showNormalDialog(){
        final MyDialog removeDlg = new MyDialog(this);
        removeDlg.setTitle("");
        removeDlg.setMessage(getString(R.string.deleteGroupConfirm, group.getName()));
        removeDlg.setPositiveOnclickListener(R.string.Delete, new MyDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                removeDlg.dismiss();
                doDeleteGroup();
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

    /**
     * DELETE_GROUP tells the caller that this whole group was deleted.
     */
    void doDeleteGroup(){
        // The group leaves the gateway's data before the result code is set and the screen closes.
        gateway.deleteGroup(group);
        setResult(UiResult.DELETE_GROUP);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // DELETE_ASSET means an asset was deleted, and DELETE_SENSOR is forwarded up from the detail
        // screen. If the group is now empty, the same code goes up and this screen closes, so
        // deleting the last asset closes both screens. Otherwise the list is redrawn.
        if(resultCode == UiResult.DELETE_ASSET || resultCode == UiResult.DELETE_SENSOR) {
            if(group.getAssetList().size() == 0){
                setResult(resultCode);
                finish();
            }
            else
                initView();
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
