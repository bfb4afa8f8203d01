{
 "updateTime": {"value": "2014-05-10T12:00:00Z"},
 "temperature": {"value": "22"},
 "feelsLike": {"value": "22"},
 "sky": {"clouds": {"value": "fair"}, "description": {"value": "Mostly sunny"}, "precipitation": {"mode": "no"}},
 "wind": {"speed": {"value": "3"}, "direction": {"value": "220"}}
}
