/*
 * Base for a module's menu screen. A subclass calls showRows first, which sets the layout, keeps
 * the rows container and adds the top bar fragment, and then fills the rows with addRow. The top
 * bar's back button closes the screen, and its two other actions do nothing.
 */
package base;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * A module's home: its top bar and one row a screen of the module, each row opening its screen.
 */
public abstract class ModuleRowsActivity extends BaseActivity implements ApiCallback4 {
    private LinearLayout rowsLayout;

    protected void showRows(String title) {
        // rowsLayout is null until this runs, so clearRows and addRow must come after it.
        setContentView(R.layout.activity_module_rows);
        rowsLayout = findViewById(R.id.rowsLayout);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.modeltopLayout, FragmentFactory.newInstance(title, 4)).commit();
    }

    protected void clearRows() {
        rowsLayout.removeAllViews();
    }

    /** A row that opens the Intent when tapped. */
    protected void addRow(String text, final Intent intent) {
        addRow(text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
    }

    protected void addRow(String text, View.OnClickListener listener) {
        // Inflated with the container as parent but not attached, so the row takes its layout
        // params from rowsLayout; addView then places it last.
        TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_module_row, rowsLayout, false);
        row.setText(text);
        row.setOnClickListener(listener);
        rowsLayout.addView(row);
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    @Override
    public void onTopBarAction() {
    }

    @Override
    public void onTopBarSecondaryAction() {
    }
}
