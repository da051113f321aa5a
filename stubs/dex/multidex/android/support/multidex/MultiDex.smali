# Stand-in for android-support-multidex.dex that NativePlugin takes from its own jar. The real
# support library is outside code. On Android 5.0 and later the runtime loads every classesN.dex
# itself, so install() has nothing to do there, which is what this plain version does everywhere.
.class public final Landroid/support/multidex/MultiDex;
.super Ljava/lang/Object;
.source "MultiDex.java"

.method private constructor <init>()V
    .registers 1
    invoke-direct {p0}, Ljava/lang/Object;-><init>()V
    return-void
.end method

.method public static install(Landroid/content/Context;)V
    .registers 1
    return-void
.end method
