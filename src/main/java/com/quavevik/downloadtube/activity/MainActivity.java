package com.quavevik.downloadtube.activity;

import android.support.v7.app.AppCompatActivity;

// The screen that the download notification opens.
public class MainActivity extends AppCompatActivity {
}
