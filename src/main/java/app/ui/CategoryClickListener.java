/*
 * Click handler for one category entry that starts CategoryActivity and passes the category's
 * identifier under the extra key CATEGORY_ID. The fragment and category are fixed at construction,
 * so each entry needs its own listener, while the identifier and context are read only when the
 * click arrives.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.valletra.mobiwall.model.Category;
import com.valletra.mobiwall.view.CategoryActivity;

public final class CategoryClickListener implements View.OnClickListener {
    public final CategoryTableFragment parentAdapter;
    public final Category category;

    public CategoryClickListener(CategoryTableFragment parentAdapter, Category category) {
        this.parentAdapter = parentAdapter;
        this.category = category;
    }

    @Override
    public final void onClick(View view) {
        String identifier = category.getIdentifier();
        // The context is taken from the fragment's view at click time.
        Context context = parentAdapter.categoryFragmentCallback.getView().getContext();
        Intent intent = new Intent(context, CategoryActivity.class);
        intent.putExtra("CATEGORY_ID", identifier);
        context.startActivity(intent);
    }
}
