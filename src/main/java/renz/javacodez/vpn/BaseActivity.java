/*
 * Base activity that adds no behaviour of its own to AppCompatActivity.
 */
package renz.javacodez.vpn;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity
{
}
