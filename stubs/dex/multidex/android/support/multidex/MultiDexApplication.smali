# Stand-in, with MultiDex.smali, for android-support-multidex.dex: an Application that installs
# MultiDex before anything else runs.
.class public Landroid/support/multidex/MultiDexApplication;
.super Landroid/app/Application;
.source "MultiDexApplication.java"

.method public constructor <init>()V
    .registers 1
    invoke-direct {p0}, Landroid/app/Application;-><init>()V
    return-void
.end method

.method protected attachBaseContext(Landroid/content/Context;)V
    .registers 2
    invoke-super {p0, p1}, Landroid/app/Application;->attachBaseContext(Landroid/content/Context;)V
    invoke-static {p0}, Landroid/support/multidex/MultiDex;->install(Landroid/content/Context;)V
    return-void
.end method
