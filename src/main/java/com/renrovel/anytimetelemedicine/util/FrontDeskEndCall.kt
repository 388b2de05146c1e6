package com.renrovel.anytimetelemedicine.util

class FrontDeskEndCall
