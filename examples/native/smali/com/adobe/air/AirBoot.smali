# Example apk's Adobe AIR class: NativePlugin keeps com/adobe/air classes in the main dex.
.class public Lcom/adobe/air/AirBoot;
.super Ljava/lang/Object;
.source "AirBoot.java"

.method public constructor <init>()V
    .registers 1
    invoke-direct {p0}, Ljava/lang/Object;-><init>()V
    return-void
.end method
