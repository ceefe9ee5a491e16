/*
 * Final wizard page for a Mac OS X host. A spinner of version labels picks which instruction text
 * is shown below it. Back closes this page, and Next returns to the BellaTor screen.
 */
package com.misavo.bellator.usb_setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.misavo.bellator.BellaTor;
import com.misavo.bellator.R;
import com.misavo.bellator.WizardPage;

public final class ConnectMacOSX extends WizardPage {
	private Spinner version;
	private TextView instruction;
	private CharSequence[] instructions;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.usb_setup_connect_macosx);

        version = findViewById(R.id.connect_macosx_version);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.macosx_version_labels, android.R.layout.simple_spinner_item
			);
			adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item
			);
        version.setAdapter(adapter);
        // Selecting an item sets the instruction text from the same position in
        // macosx_version_instructions. The labels and instructions arrays must therefore keep the
        // same order and length.
        version.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				instruction.setText(instructions[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        instruction = findViewById(R.id.connect_macosx_instruction);
			// Assigned after the listener is attached, but before any selection callback can read
			// it.
			instructions = getResources().getTextArray(R.array.macosx_version_instructions);

        setOnClickFinish(R.id.usb_setup_back);
        
		// CLEAR_TOP returns to an existing BellaTor activity, closing the wizard pages above it.
		setOnClickIntent(R.id.usb_setup_next, new Intent(this, BellaTor.class).setFlags(
			Intent.FLAG_ACTIVITY_CLEAR_TOP
		));
    }
}
