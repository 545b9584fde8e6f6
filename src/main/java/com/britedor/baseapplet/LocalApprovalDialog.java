package com.britedor.baseapplet;

import androidx.appcompat.app.AppCompatActivity;

public class LocalApprovalDialog extends AppCompatActivity {
}
