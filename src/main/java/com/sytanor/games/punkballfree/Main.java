/*
 * Supplies an activity class with no members of its own, so all behaviour comes from
 * LoaderActivity.
 */
package com.sytanor.games.punkballfree;

import com.ideaworks3d.marmalade.LoaderActivity;

public class Main extends LoaderActivity
{

}
