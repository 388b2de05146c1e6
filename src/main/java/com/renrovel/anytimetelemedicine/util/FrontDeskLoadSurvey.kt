package com.renrovel.anytimetelemedicine.util

class FrontDeskLoadSurvey
